// report audit viewing page
$!{bankTree}
$!{reportCombo}
$!{taskCombo}
$!{func}
$!{advancedExportWin}
$!{modifyList}
$!{reportView}
$!{templateFlowImg}
$!{reportStatusFlow}
$!{reportAdjustReasonWin}
jes.page('beehive/auditQuery/reportAudit', {ssId: '$!{ssId}', userDeptId: '$!{userDeptId}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}', editable: '$!{editable}', reportStatus: '$!{reportStatus}', buttonModel: {$!{buttonModel}},
	operateList: [#foreach($o in $operateList){operId: '$!{o.operId}', operName: '$!{o.operName}', operType: '$!{o.operType}'},#end]});
