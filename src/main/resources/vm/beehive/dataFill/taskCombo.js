// task combo
jes.part('beehive/dataFill/taskCombo', {ssId: '$!{ssId}', taskTemplateId: '$!{taskTemplateId}', dataDate: '$!{dataDate}', selectType: '$!{selectType}', taskInatances: $!{taskInatances}});
