// audit query detail window
jes.page('beehive/auditQuery/auditQueryWindow4SqlDetailId', {ssId: '$!{ssId}', title: '$!{title}', sqlId: '$!{sqlId}', sqlDetailId: '$!{sqlDetailId}', completeSqlId: '$!{completeSqlId.replace('\', '\\').replace("'", "\'")}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}', rowId: '$!{rowId}', colId: '$!{colId}', summaryTypeId: '$!{summaryTypeId}', rowIndex: '$!{rowIndex}', fields: #if($fields)$fields#{else}[]#end,
	params: {#foreach($e in $params.entrySet())'$e.key': "$!e.value", #end},
	columns: [#foreach($m in $columns){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end],
	conditions: [#foreach($m in $conditions){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end]});
