// analysis model query: time series
jes.page('beehive/analysis/timeSeriesQuery', {ssId: '$!{ssId}', id: '$!{id}', text: '$!{text}', ttype: '$!{ttype}', date: '$!{date}', endDate: '$!{endDate}', fields: $!{fields}, columns: $!{columns}, storeData: $!{storeData}});
