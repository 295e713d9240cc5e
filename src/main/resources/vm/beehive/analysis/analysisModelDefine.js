// analysis model definition page
jes.page('beehive/analysis/analysisModelDefine', {ssId: '$!{ssId}', id: '$!{id}'});
