// report filling page
$!{onlineLogWindow}
$!{bankTree}
$!{reportCombo}
$!{taskCombo}
$!{func}
$!{advancedExportWin}
$!{modifyList}
$!{waterMark}
$!{reportView}
$!{templateFlowImg}
$!{reportStatusFlow}
$!{reportAdjustReasonWin}
jes.page('beehive/dataFill/report', {ssId: '$!{ssId}', userDeptId: '$!{userDeptId}', multiUserFlag: '$!{multiUserFlag}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}', editable: '$!{editable}', onlyLook: '$!{onlyLook}', reportStatus: '$!{reportStatus}', deptWorkFlowFlag: '$!{deptWorkFlowFlag}', disableWorkFlow: '$!{disableWorkFlow}',
	buttonModel: {$!{buttonModel}}, dataRecover: {$!{dataRecover}}, tableFetchData: {$!{tableFetchData}}, calc: {$!{calc}}, summary: {$!{summary}}, verify: {$!{verify}}, viewFunction: {$!{viewFunction}}, submit: {$!{submit}}, importExcel: {$!{importExcel}}, adjustReason: {$!{adjustReason}}, auditFlow: {$!{auditFlow}}, seniorCompare: {$!{seniorCompare}}, expand: {$!{expand}}, save: {$!{save}}, warning: {$!{warning}},
	operateList: [#foreach($o in $operateList){operId: '$!{o.operId}', operName: '$!{o.operName}', operType: '$!{o.operType}'},#end]});
