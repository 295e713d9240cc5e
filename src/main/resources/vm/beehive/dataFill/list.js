// data filling list page
$!{taskCombo}
$!{bankTree}
$!{reportStatusFlow}
$!{templateFlowImg}
$!{onlineLogWindow}
jes.page('beehive/dataFill/list', {ssId: '$!{ssId}', inputStatus: '$!{inputStatus}', userDeptId: '$!{userDeptId}', deptId: '$!{deptId}', loginBankId: '$!{loginBankId}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}', reportStatus: '$!{reportStatus}', dataDate: '$!{dataDate}',
	detailedDataExportFlag: '$!{detailedDataExportFlag}', deptWorkFlowFlag: '$!{deptWorkFlowFlag}', disableWorkFlow: '$!{disableWorkFlow}', cancelSubmitTimeLimit: '$!{cancelSubmitTimeLimit}', hiddenEndTaskDate: $!{hiddenEndTaskDate}, inputStatusList: $!{inputStatusList},
	subsystemDepts: [#foreach($m in $subsystemDepts){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end],
	operateList: [#foreach($o in $operateList){operId: '$!{o.operId}', operName: '$!{o.operName}', operType: '$!{o.operType}'},#end]});
