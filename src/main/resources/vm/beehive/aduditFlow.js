// superior audit flow page
$!{templateFlowImg}
jes.page('beehive/aduditFlow', {ssId: '$!{ssId}'});
