// integrated query: singleIndexAnaly
jes.part('beehive/singleIndexAnaly', {ssId: '$!{ssId}'});
