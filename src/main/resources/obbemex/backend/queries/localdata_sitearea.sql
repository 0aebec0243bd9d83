SELECT unit, conversion FROM siteArea WHERE unit = ?
