// history data query page
jes.page('beehive/historyDataQuery', {ssId: '$!{ssId}'});
