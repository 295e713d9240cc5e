// water mark
jes.part('beehive/waterMark', {orgName: '$!{orgName}', operator: '$!{operator}'});
