// task template flow picture
jes.part('beehive/dataFill/templateFlowImg', {ssId: '$!{ssId}', taskTemplateId: '$!{taskTemplateId}'});
