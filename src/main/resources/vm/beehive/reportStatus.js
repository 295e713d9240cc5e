// report status page
jes.page('beehive/reportStatus', {ssName: '$!{ssName.SS_NAME}', btnDisplay: $!{btnDisplay}, tzyyName: '$!{tzyyName}', singleTemplate: '$!{singleTemplate}', batchTemplate: '$!{batchTemplate}',
	taskInstanceList: [#foreach($m in $taskInstanceList){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end]});
