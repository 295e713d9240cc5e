// audit query detail panels
jes.page('beehive/auditQuery/auditQueryDetailPanels', {winTitie: '$!{winTitie}', completeSqlIds: '$!{completeSqlIds}', sqlIdSize: #if($sqlIdSize)$sqlIdSize#{else}0#end,
	panels: [#foreach($p in $auditQueryGridPanles){title: '$!{p.title}', sqlId: '$!{p.sqlId}', sqlShortName: '$!{p.sqlShortName}', completeSqlId: '$!{p.completeSqlId}', sqlDetailId: '$!{p.sqlDetailId}', url: '$!{p.url}', fields: #if($p.fields)$p.fields#{else}[]#end,
		columns: [#foreach($m in $p.columns){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end],
		conditions: [#foreach($m in $p.conditions){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end]},#end]});
