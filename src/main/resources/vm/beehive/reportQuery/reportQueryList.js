// report query list page
$!{taskCombo}
$!{bankTree}
$!{reportStatusFlow}
$!{templateFlowImg}
$!{onlineLogWindow}
jes.page('beehive/reportQuery/reportQueryList', {ssId: '$!{ssId}', userDeptId: '$!{userDeptId}', deptId: '$!{deptId}', loginBankId: '$!{loginBankId}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}', reportStatus: '$!{reportStatus}', dataDate: '$!{dataDate}', detailedDataExportFlag: '$!{detailedDataExportFlag}', hiddenEndTaskDate: $!{hiddenEndTaskDate}, statusList: $!{statusList},
	operateList: [#foreach($o in $operateList){operId: '$!{o.operId}', operName: '$!{o.operName}', operType: '$!{o.operType}'},#end]});
