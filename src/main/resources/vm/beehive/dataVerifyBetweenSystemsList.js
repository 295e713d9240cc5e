// cross-system verification list page
$!{onlineLogWindow}
jes.page('beehive/dataVerifyBetweenSystemsList', {ssId: '$!{ssId}', reportId: '$!{reportId}', dataDate: '$!{dataDate}'});
