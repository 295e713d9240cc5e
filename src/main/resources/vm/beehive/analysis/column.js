{text: '$!{text}', dataIndex: '$!{dataIndex}', xtype: '$!{xtype}', ctype: '$!{ctype}', extInfo: '$!{extInfo}', modelId: '$!{modelId}', yzId: '$!{yzId}', getClass: '$!{getClass}'}
