// report dependencies page
jes.page('beehive/reportRely', {ssId: '$!{ssId}'});
