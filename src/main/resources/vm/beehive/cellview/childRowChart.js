// cell view button script (funcId=childRowChart)
jes.page('beehive/cellview/childRowChart', {ssId: '$!{ssId}'});
