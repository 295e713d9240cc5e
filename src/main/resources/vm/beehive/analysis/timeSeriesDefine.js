// analysis model definition: time series
$!{bankTree}
$!{indexTree}
$!{defineGrid}
jes.page('beehive/analysis/timeSeriesDefine', {ssId: '$!{ssId}', id: '$!{id}', modelType: '$!{modelType}'});
