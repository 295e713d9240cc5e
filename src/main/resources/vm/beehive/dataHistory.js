// data history page
jes.page('beehive/dataHistory', {ssId: '$!{ssId}', dataDate: '$!{dataDate}'});
