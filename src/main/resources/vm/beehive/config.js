// subsystem settings page (configItems: JSON text in \u escapes, so a string here)
jes.page('beehive/config', {ssId: '$!{ssId}', configItems: '$!{configItems}'});
