// analysis model: date tree
jes.part('beehive/analysis/dateTree', {ssId: '$!{ssId}', modelType: '$!{modelType}', freqs: $!{freqs}});
