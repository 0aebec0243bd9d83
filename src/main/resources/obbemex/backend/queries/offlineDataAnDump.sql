SELECT key, value FROM config WHERE key LIKE 'analyticsDump_%' ORDER BY key
