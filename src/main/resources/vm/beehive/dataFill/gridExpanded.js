// side panel: grid
jes.page('beehive/dataFill/gridExpanded', {name: '$!{name}', text: '$!{text}', paging: '$!{paging}', expanded: '$!{expanded}', expandedText: '$!{expandedText}', expandedName: '$!{expandedName}', listeners: {$!{listeners}}, fields: [#foreach($s in $fields)'$s',#end],
	columns: [#foreach($m in $columns){#foreach($e in $m.entrySet())'$e.key': #if($e.value.toString().startsWith('function'))$e.value#{else}"$!e.value"#end, #end},#end]});
