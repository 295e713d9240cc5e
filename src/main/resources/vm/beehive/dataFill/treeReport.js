// tree report
jes.page('beehive/dataFill/treeReport', {ssId: '$!{ssId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}', fields: [#foreach($s in $fields)'$s',#end], columns: $!{columns}});
