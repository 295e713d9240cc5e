// submission check statistics page
jes.page('beehive/submissionCheck/submissionCheckStatistics', {ssId: '$!{ssId}'});
