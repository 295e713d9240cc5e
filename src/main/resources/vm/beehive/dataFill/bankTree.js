// institution tree
jes.part('beehive/dataFill/bankTree', {ssId: '$!{ssId}', loginBankId: '$!{loginBankId}', bankId: '$!{bankId}'});
