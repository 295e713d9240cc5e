// review / own-level audit / send-back page
$!{templateFlowImg}
$!{reportStatusFlow}
$!{onlineLogWindow}
jes.page('beehive/review', {ssId: '$!{ssId}', menuName: '$!{menuName}', urlPass: '$!{urlPass}', urlUnpass: '$!{urlUnpass}', backout: '$!{backout}', hidden: '$!{hidden}', loginBankId: '$!{loginBankId}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}', dataDate: '$!{dataDate}', inputStatus: '$!{inputStatus}', selectedInputStatus: '$!{selectedInputStatus}', detailedDataExportFlag: '$!{detailedDataExportFlag}', deptWorkFlowFlag: '$!{deptWorkFlowFlag}', userDeptId: '$!{userDeptId}', subsystemDepts: #if($subsystemDepts)$subsystemDepts#{else}null#end});
