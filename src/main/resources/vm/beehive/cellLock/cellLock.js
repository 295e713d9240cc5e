// cell lock page
jes.page('beehive/cellLock/cellLock', {ssId: '$!{ssId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}'});
