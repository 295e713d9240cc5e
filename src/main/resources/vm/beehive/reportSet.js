// report sets page
jes.page('beehive/reportSet', {ssId: '$!{ssId}', freqList: [#foreach($f in $freqList){id: '$!{f.id}', name: '$!{f.name}'},#end], legalPersons: [#foreach($l in $legalPersons){legalPersonCode: '$!{l.legalPersonCode}', InstIdAndName: '$!{l.InstIdAndName}'},#end]});
