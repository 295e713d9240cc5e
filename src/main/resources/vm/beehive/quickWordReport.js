// quick Word report page
jes.page('beehive/quickWordReport', {ssId: '$!{ssId}', functions: $!{functions}, freqList: #if($freqList.size())[#foreach($f in $freqList){id: '$!{f.id}', name: '$!{f.name}'},#end]#{else}'$!{freqList}'#end});
