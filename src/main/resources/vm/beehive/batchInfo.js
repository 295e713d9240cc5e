// batch monitor page
jes.page('beehive/batchInfo', {ssId: '$!{ssId}', taskId: '$!{taskId}', dataDate: '$!{dataDate}', whoAmI: '$!{whoAmI}', servers: [#foreach($s in $servers)'$s',#end]});
