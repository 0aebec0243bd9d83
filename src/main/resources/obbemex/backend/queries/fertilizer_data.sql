SELECT [Fertilizer source], N, P, K, unit, type FROM fertMain WHERE [Fertilizer source] = ?
