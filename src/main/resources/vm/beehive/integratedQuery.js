// integrated query page
$!{integratedPanel}
jes.page('beehive/integratedQuery', {ssId: '$!{ssId}', mode: '$!{mode}'});
