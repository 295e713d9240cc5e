// batch run page
jes.page('beehive/batchRun', {ssId: '$!{ssId}', freqs: $!{freqs}});
