// integrated query: multiIndexPeriodsAnaly
jes.part('beehive/multiIndexPeriodsAnaly', {ssId: '$!{ssId}'});
