// submissions summary page
jes.page('beehive/summaryOfSubmissions', {ssId: '$!{ssId}', startDate: '$!{startDate}', endDate: '$!{endDate}'});
