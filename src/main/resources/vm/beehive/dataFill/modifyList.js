// modification list
jes.part('beehive/dataFill/modifyList', {ssId: '$!{ssId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}'});
