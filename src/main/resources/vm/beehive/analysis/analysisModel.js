// analysis models page
jes.page('beehive/analysis/analysisModel', {ssId: '$!{ssId}', showModel: '$!{showModel}'});
