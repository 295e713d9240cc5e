// advanced export window
jes.part('beehive/dataFill/advancedExportWin', {ssId: '$!{ssId}', reportId: '$!{reportId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}', detailedDataExportFlag: '$!{detailedDataExportFlag}'});
