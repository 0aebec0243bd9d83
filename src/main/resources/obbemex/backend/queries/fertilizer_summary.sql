SELECT f.[Fertilizer source], f.N, f.P, f.K, f.B, f.Cu, f.Fe, f.MgO, f.Mn, f.S, f.Zn, f.CaO, f.unit, f.price, s.price
FROM (SELECT * FROM fertMain WHERE type = ?) f
LEFT JOIN fertSitePrice s ON s.[Fertilizer source] = f.[Fertilizer source] AND s.site = ?
ORDER BY f.[Fertilizer source]
