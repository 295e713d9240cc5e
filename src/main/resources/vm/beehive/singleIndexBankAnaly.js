// integrated query: singleIndexBankAnaly
jes.part('beehive/singleIndexBankAnaly', {ssId: '$!{ssId}'});
