SELECT key, value FROM localization WHERE locale = ? ORDER BY key
