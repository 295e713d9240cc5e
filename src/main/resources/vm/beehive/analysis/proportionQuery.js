// analysis model query: proportion
jes.page('beehive/analysis/proportionQuery', {ssId: '$!{ssId}', id: '$!{id}', text: '$!{text}', ttype: '$!{ttype}', date: '$!{date}', fields: $!{fields}, columns: $!{columns}, storeData: $!{storeData}});
