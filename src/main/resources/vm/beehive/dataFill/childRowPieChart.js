// child rows chart (type=Pie)
jes.page('beehive/dataFill/childRowPieChart', {});
