// summary query page
jes.page('beehive/totalQueryInsts', {ssId: '$!{ssId}'});
