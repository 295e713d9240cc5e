// data sync settings page
jes.page('beehive/dataSync/dataSyncConfigList', {ssId: '$!{ssId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}'});
