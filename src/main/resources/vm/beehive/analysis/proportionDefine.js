// analysis model definition: proportion
$!{bankTree}
$!{indexTree}
$!{dateTree}
$!{defineGrid}
jes.page('beehive/analysis/proportionDefine', {ssId: '$!{ssId}', id: '$!{id}', modelType: '$!{modelType}'});
