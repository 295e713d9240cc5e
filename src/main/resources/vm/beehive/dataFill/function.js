// function area of an editable report
jes.part('beehive/dataFill/function', {ssId: '$!{ssId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}'});
