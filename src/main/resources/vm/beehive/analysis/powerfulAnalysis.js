// powerful analysis page
jes.page('beehive/analysis/powerfulAnalysis', {ssId: '$!{ssId}', bankId: '$!{bankId}', reportId: '$!{reportId}', dataDate: '$!{dataDate}', freqence: '$!{freqence}', baseUnit: '$!{baseUnit}', analysisColumns: $!{analysisColumns}, firstSubBanks: $!{firstSubBanks}, subBankColumns: $!{subBankColumns}, analysisFields: $!{analysisFields}, analysisData: $!{analysisData}});
