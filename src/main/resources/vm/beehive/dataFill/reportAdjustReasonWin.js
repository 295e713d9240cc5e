// adjustment reason window
jes.part('beehive/dataFill/reportAdjustReasonWin', {ssId: '$!{ssId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}', tzyyName: '$!{tzyyName}', tzyyDel: '$!{tzyyDel}', theMemoWinTitle: '$!{theMemoWinTitle}', rowsList: $!{rowsList}, colsList: $!{colsList}, modifyTypeList: $!{modifyTypeList}});
