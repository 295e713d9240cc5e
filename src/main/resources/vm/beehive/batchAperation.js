// batch operation page
$!{onlineLogWindow}
jes.page('beehive/batchAperation', {ssId: '$!{ssId}', clearHidden: $!{clearHidden}, operateList: [#foreach($o in $operateList){operId: '$!{o.operId}', operName: '$!{o.operName}', operType: '$!{o.operType}'},#end]});
