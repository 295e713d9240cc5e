// task templates / task instances page
jes.page('beehive/taskManager2', {ssId: '$!{ssId}', showInstance: $!{showInstance}, hasCheck: $!{hasCheck}, deptWorkFlowFlag: '$!{deptWorkFlowFlag}', freqList: $!{freqList},
	operateList: [#foreach($o in $operateList){operId: '$!{o.operId}', operName: '$!{o.operName}', operType: '$!{o.operType}'},#end],
	dependList: [#foreach($m in $dependList){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end],
	subsystemDepts: [#foreach($m in $subsystemDepts){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end]});
