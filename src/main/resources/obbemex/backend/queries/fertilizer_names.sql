SELECT [Fertilizer source], [Fertilizer source] FROM fertMain WHERE type = ? ORDER BY [Fertilizer source]
