// custom transaction page
jes.page('beehive/customTransaction', {ssId: '$!{ssId}'});
