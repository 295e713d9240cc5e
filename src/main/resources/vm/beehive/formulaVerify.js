// formula switches page
jes.page('beehive/formulaVerify', {ssId: '$!{ssId}'});
