// analysis model: institution tree
jes.part('beehive/analysis/bankTree', {ssId: '$!{ssId}', modelType: '$!{modelType}', relationList: $!{relationList}});
