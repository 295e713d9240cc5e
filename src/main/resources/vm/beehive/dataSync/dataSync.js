// synchronised cell
jes.page('beehive/dataSync/dataSync', {ssId: '$!{ssId}', reportId: '$!{reportId}', rowId: '$!{rowId}', colId: '$!{colId}', dataDate: '$!{dataDate}', bankId: '$!{bankId}', bankName: '$!{bankName}', indexName: '$!{indexName}', indexValue: '$!{indexValue}'});
