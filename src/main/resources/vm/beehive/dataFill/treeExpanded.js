// side panel: tree grid
jes.page('beehive/dataFill/treeExpanded', {name: '$!{name}', text: '$!{text}', expanded: '$!{expanded}', export: '$!{export}', exportFilter: #if($exportFilter)$exportFilter#{else}null#end, fields: [#foreach($s in $fields)'$s',#end],
	tbar: [#foreach($m in $tbar){#foreach($e in $m.entrySet())'$e.key': #if($e.value.class.array)[#foreach($v in $e.value)'$v',#end]#{else}"$!e.value"#end, #end},#end],
	columns: [#foreach($m in $columns){#foreach($e in $m.entrySet())'$e.key': #if($e.value.toString().startsWith('function'))$e.value#{else}"$!e.value"#end, #end},#end]});
