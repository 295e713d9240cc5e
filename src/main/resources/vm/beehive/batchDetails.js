// batch details
jes.page('beehive/batchDetails', {ssId: '$!{ssId}', batchId: '$!{batchId}', taskTemplateId: '$!{taskTemplateId}', fs: [#foreach($s in $fs)'$s',#end],
	cols: [#foreach($c in $cols){xtype: '$!{c.xtype}', dataIndex: '$!{c.dataIndex}', text: '$!{c.text}', width: '$!{c.width}', columns: [#foreach($d in $c.columns){dataIndex: '$!{d.dataIndex}', text: '$!{d.text}', menuText: '$!{d.menuText}'},#end]},#end]});
