// access rate page
jes.page('beehive/accessRate/accessRate', {ssId: '$!{ssId}', dataDate: '$!{dataDate}', subSystem: [#foreach($s in $subSystem){ssId: '$!{s.ssId}', ssName: '$!{s.ssName}'},#end]});
