// analysis model query: dynamic
jes.page('beehive/analysis/dynamicQuery', {ssId: '$!{ssId}', id: '$!{id}', text: '$!{text}', date: '$!{date}', fields: $!{fields}, columns: $!{columns}, storeData: $!{storeData},
	yzs: [#foreach($m in $yzs){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end]});
