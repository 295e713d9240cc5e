// analysis model: definition grid
jes.part('beehive/analysis/defineGrid', {ssId: '$!{ssId}', id: '$!{id}', modelType: '$!{modelType}'});
