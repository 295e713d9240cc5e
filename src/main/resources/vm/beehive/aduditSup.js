// superior audit page
$!{templateFlowImg}
$!{reportStatusFlow}
$!{onlineLogWindow}
jes.page('beehive/aduditSup', {ssId: '$!{ssId}', myBankId: '$!{myBankId}', loginBankId: '$!{loginBankId}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}', dataDate: '$!{dataDate}', inputStatus: '$!{inputStatus}', selectedInputStatus: '$!{selectedInputStatus}', detailedDataExportFlag: '$!{detailedDataExportFlag}', deptWorkFlowFlag: '$!{deptWorkFlowFlag}', userDeptId: '$!{userDeptId}', subsystemDepts: #if($subsystemDepts)$subsystemDepts#{else}null#end});
