{text: '$!{text}', dataIndex: '$!{dataIndex}', xtype: '$!{xtype}', width: '$!{width}', align: '$!{align}', locked: '$!{locked}', menuDisabled: '$!{menuDisabled}', sortable: '$!{sortable}'}
