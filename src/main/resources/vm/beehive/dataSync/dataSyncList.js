// data sync page
jes.page('beehive/dataSync/dataSyncList', {ssId: '$!{ssId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}'});
