// batch Excel import page
$!{onlineLogWin}
jes.page('beehive/batchImportExcel', {ssId: '$!{ssId}'});
