// analysis model query: advanced
jes.page('beehive/analysis/advancedQuery', {ssId: '$!{ssId}', id: '$!{id}', text: '$!{text}', ttype: '$!{ttype}', date: '$!{date}', fields: $!{fields}, columns: $!{columns}, storeData: $!{storeData}});
