// side panel: reconfigurable grid (old detail data trace)
jes.page('beehive/dataFill/gridReconfigureExpanded', {name: '$!{name}', text: '$!{text}', expanded: '$!{expanded}'});
