// side panel: audit query / detail data trace
jes.page('beehive/dataFill/auditQuery', {name: '$!{name}', text: '$!{text}', expanded: '$!{expanded}', auditQueryTitle: '$!{auditQueryTitle}'});
