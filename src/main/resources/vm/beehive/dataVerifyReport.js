// cross-system verification report
$!{reportAdjustReasonWin}
jes.page('beehive/dataVerifyReport', {ssId: '$!{ssId}', reportId: '$!{reportId}', bankId: '$!{bankId}', bankName: '$!{bankName}', dataDate: '$!{dataDate}', tolerance: '$!{tolerance}', baseUnit: '$!{baseUnit}', summaryTypeId: '$!{summaryTypeId}', storeFilds: $!{storeFilds},
	columns: [#foreach($m in $columns){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end]});
