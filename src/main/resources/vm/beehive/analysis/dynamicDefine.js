// analysis model definition: dynamic
$!{indexTree}
$!{defineGrid}
jes.page('beehive/analysis/dynamicDefine', {ssId: '$!{ssId}', id: '$!{id}', modelType: '$!{modelType}', freqs: $!{freqs}, relationList: $!{relationList}});
