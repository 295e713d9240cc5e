// report combo
jes.part('beehive/dataFill/reportCombo', {ssId: '$!{ssId}', taskTemplateId: '$!{taskTemplateId}', reportId: '$!{reportId}'});
