// report audit query list page
$!{taskCombo}
$!{bankTree}
$!{reportStatusFlow}
$!{templateFlowImg}
jes.page('beehive/auditQuery/reportAuditList', {ssId: '$!{ssId}', userDeptId: '$!{userDeptId}', deptId: '$!{deptId}', loginBankId: '$!{loginBankId}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}', reportStatus: '$!{reportStatus}', dataDate: '$!{dataDate}', hiddenEndTaskDate: $!{hiddenEndTaskDate}, statusList: $!{statusList},
	operateList: [#foreach($o in $operateList){operId: '$!{o.operId}', operName: '$!{o.operName}', operType: '$!{o.operType}'},#end]});
