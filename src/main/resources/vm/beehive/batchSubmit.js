// batch submit page
$!{reportStatusFlow}
jes.page('beehive/batchSubmit', {ssId: '$!{ssId}', flowName: '$!{flowName}'});
