// adjustment reason query page
jes.page('beehive/adjustCauseQuery/adjustCauseQueryList', {ssId: '$!{ssId}', userDeptId: '$!{userDeptId}', loginBankId: '$!{loginBankId}', tzyyName: '$!{tzyyName}'});
