// integrated query: multiIndexBankAnaly
jes.part('beehive/multiIndexBankAnaly', {ssId: '$!{ssId}'});
