// online log window
jes.part('beehive/onlineLogWin', {ssId: '$!{ssId}'});
