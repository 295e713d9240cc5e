// open (unconstrained) filling task list page
$!{reportStatusFlow}
$!{templateFlowImg}
$!{onlineLogWindow}
$!{bankTree}
jes.page('beehive/dataFill/listUnconstrainedTask', {ssId: '$!{ssId}', dataDate: '$!{dataDate}', detailedDataExportFlag: '$!{detailedDataExportFlag}', disableWorkFlow: '$!{disableWorkFlow}', inputStatus: $!{inputStatus}, taskInatances: $!{taskInatances}, freqList: $!{freqList}});
