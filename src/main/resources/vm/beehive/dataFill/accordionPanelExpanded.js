// side panel: accordion (cell fill info)
jes.page('beehive/dataFill/accordionPanelExpanded', {name: '$!{name}', text: '$!{text}', expanded: '$!{expanded}'});
