// submission check settings
jes.page('beehive/submissionCheck/submissionCheckConfig', {ssId: '$!{ssId}', summaryTypeId: '$!{summaryTypeId}', taskTemplateId: '$!{taskTemplateId}', treeStoreData: $!{treeStoreData}, treeLevel: $!{treeLevel}, review: $!{review}, self: $!{self}, sup: $!{sup},
	roleList: [#foreach($m in $roleList){#foreach($e in $m.entrySet())'$e.key': "$!e.value", #end},#end]});
