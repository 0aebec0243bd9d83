SELECT f.N, f.P, f.K, f.B, f.Cu, f.Fe, f.MgO, f.Mn, f.S, f.Zn, f.CaO, f.unit, f.price, f.type, s.price
FROM (SELECT * FROM fertMain WHERE [Fertilizer source] = ?) f
LEFT JOIN fertSitePrice s ON s.[Fertilizer source] = f.[Fertilizer source] AND s.site = ?
