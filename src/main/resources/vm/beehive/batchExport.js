// batch export page
$!{onlineLogWindow}
jes.page('beehive/batchExport', {ssId: '$!{ssId}', dataDate: '$!{dataDate}', freqList: $!{freqList}});
