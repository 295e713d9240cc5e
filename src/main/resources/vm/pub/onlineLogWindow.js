// online log window
jes.part('pub/onlineLogWindow', {ssId: '$!{ssId}'});
