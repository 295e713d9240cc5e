// report status flow window
jes.part('beehive/dataFill/reportStatusFlow', {ssId: '$!{ssId}', flowName: '$!{flowName}', flowFileUpload: '$!{flowFileUpload}', reviewUserHidden: '$!{reviewUserHidden}', auditSelfUserHidden: '$!{auditSelfUserHidden}', auditSupUserHidden: '$!{auditSupUserHidden}'});
