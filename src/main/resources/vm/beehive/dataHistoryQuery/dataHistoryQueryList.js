// data history query page
jes.page('beehive/dataHistoryQuery/dataHistoryQueryList', {ssId: '$!{ssId}'});
