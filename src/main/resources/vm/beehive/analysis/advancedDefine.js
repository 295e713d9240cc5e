// analysis model definition: advanced
$!{bankTree}
$!{indexTree}
$!{dateTree}
$!{defineGrid}
jes.page('beehive/analysis/advancedDefine', {ssId: '$!{ssId}', id: '$!{id}', modelType: '$!{modelType}'});
