// integrated query panel
$!{singleIndexAnaly}
$!{singleIndexBankAnaly}
$!{multiIndexBankAnaly}
$!{multiIndexPeriodsAnaly}
$!{reportAdjustReasonWin}
jes.part('beehive/integratedPanel', {ssId: '$!{ssId}', pro: '$!{pro}', unit: '$!{unit}', precision: '$!{precision}', Yujing_Visible: '$!{Yujing_Visible}'});
