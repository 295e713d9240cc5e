// message shown instead of a report
jes.page('beehive/dataFill/prompt', {ssId: '$!{ssId}', msg: '$!{msg}'});
