// analysis model: index tree
jes.part('beehive/analysis/indexTree', {ssId: '$!{ssId}', modelType: '$!{modelType}', sysList: $!{sysList}});
