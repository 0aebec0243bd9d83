SELECT e.key, e.value, o.value FROM localization e LEFT JOIN localization o ON o.key = e.key AND o.locale = ? WHERE e.locale = ? ORDER BY e.key
