SELECT unit, conversion FROM siteWeight WHERE unit = ?
