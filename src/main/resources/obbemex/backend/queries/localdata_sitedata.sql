SELECT id, region, district, currency FROM siteData WHERE id = ?
