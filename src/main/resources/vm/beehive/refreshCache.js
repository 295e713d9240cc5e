// cache refresh page
jes.page('beehive/refreshCache', {ssId: '$!{ssId}'});
