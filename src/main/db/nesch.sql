-- Default NESCH database (H2 1.4.200, MODE=MSSQLServer, CIPHER=AES), run by org.h2.tools.RunScript at build time.
-- The local data tables (NESCH_*) are created by the program on the first save.

CREATE TABLE config (key VARCHAR(100) PRIMARY KEY, value VARCHAR);
INSERT INTO config VALUES
('protectedDateStamp', '2016-12-16 09:03:16'),
('server', 'http://localhost:9300/dssAnalytics'),
('dataAnalyticsServer', 'http://localhost:9300/dssAnalytics'),
('language', 'English'),
('weight', 'kg'),
('area', 'ha'),
('country', 'CN-HE'),
('region', 'North China Plain'),
('province', 'Hebei'),
('grow_season', 'Summer'),
('currentNM_FieldSizeHa', '1');

CREATE TABLE localization (locale VARCHAR(50), key VARCHAR(100), value VARCHAR, PRIMARY KEY (locale, key));
INSERT INTO localization VALUES
('English', 'language', 'Language'),
('English', 'region', 'Region'),
('English', 'province', 'Province'),
('English', 'grow_season', 'Growing season'),
('English', 'currentNM_FieldSizeHa', 'Field size'),
('English', 'submit', 'Submit'),
('English', 'report', 'Report'),
('English', 'excel', 'Excel'),
('English', 'adminPanel', 'Admin panel'),
('English', 'msgOrg', 'No organic fertilizer is available for this site.'),
('English', 'msgInorg', 'No inorganic fertilizer is available for this site.'),
('English', 'source', 'Fertilizer source'),
('English', 'b_N', 'N'),
('English', 'b_P', 'P<sub>2</sub>O<sub>5</sub>'),
('English', 'b_K', 'K<sub>2</sub>O'),
('English', 'inorg', 'Inorganic fertilizer'),
('English', 'org', 'Organic fertilizer'),
('English', 'NM', 'Current nutrient management'),
('English', 'nth1', 'First application'),
('English', 'nth2', 'Second application'),
('English', 'nth3', 'Third application'),
('English', 'nth4', 'Fourth application'),
('English', 'app', 'application'),
('English', 'DAP', 'Days after planting'),
('English', 'prevcrp', 'Previous crop'),
('English', 'SSNM', 'Site-specific nutrient management'),
('English', 'lblPDfrm', 'Farmer''s plant density'),
('English', 'lblPDnutx', 'Recommended plant density'),
('English', 'lblPDbetweenPlants', 'cm between plants'),
('English', 'lblPDbetweenRows', 'cm between rows'),
('English', 'ha', 'ha'),
('English', 'mu', 'mu'),
('English', 'kg', 'kg'),
('English', 'sack', 'sack (50 kg)'),
('English', 'NoBag', 'Amount (kg)'),
('English', 'NoBagOrg', 'Amount (kg)'),
('English', 'kg/ha', 'kg/ha'),
('English', 'RMB', 'RMB'),
('English', 'PHP', 'PHP'),
('English', 'Organic', 'Organic'),
('English', 'Inorganic', 'Inorganic'),
('English', 'Urea', 'Urea'),
('English', 'DAP 18-46-0', 'Diammonium phosphate (DAP)'),
('English', 'MOP', 'Muriate of potash (MOP)'),
('English', 'Complex 15-15-15', 'Complex fertilizer 15-15-15'),
('English', 'Chicken manure', 'Chicken manure'),
('English', 'Cattle manure', 'Cattle manure'),
('Chinese', 'language', '语言'),
('Chinese', 'region', '区域'),
('Chinese', 'province', '省份'),
('Chinese', 'grow_season', '生长季'),
('Chinese', 'currentNM_FieldSizeHa', '田块面积'),
('Chinese', 'submit', '提交'),
('Chinese', 'report', '报告'),
('Chinese', 'adminPanel', '管理面板'),
('Chinese', 'msgOrg', '该地区没有可用的有机肥。'),
('Chinese', 'msgInorg', '该地区没有可用的无机肥。'),
('Chinese', 'source', '肥料种类'),
('Chinese', 'inorg', '无机肥'),
('Chinese', 'org', '有机肥'),
('Chinese', 'NM', '当前养分管理'),
('Chinese', 'nth1', '第一次施肥'),
('Chinese', 'nth2', '第二次施肥'),
('Chinese', 'nth3', '第三次施肥'),
('Chinese', 'nth4', '第四次施肥'),
('Chinese', 'app', '施肥'),
('Chinese', 'DAP', '播后天数'),
('Chinese', 'prevcrp', '前茬作物'),
('Chinese', 'SSNM', '作物养分专家推荐'),
('Chinese', 'lblPDfrm', '农民种植密度'),
('Chinese', 'lblPDnutx', '推荐种植密度'),
('Chinese', 'lblPDbetweenPlants', '株距 (厘米)'),
('Chinese', 'lblPDbetweenRows', '行距 (厘米)'),
('Chinese', 'ha', '公顷'),
('Chinese', 'mu', '亩'),
('Chinese', 'kg', '公斤'),
('Chinese', 'sack', '袋 (50 公斤)'),
('Chinese', 'NoBag', '用量 (公斤)'),
('Chinese', 'NoBagOrg', '用量 (公斤)'),
('Chinese', 'kg/ha', '公斤/公顷'),
('Chinese', 'RMB', '元'),
('Chinese', 'Organic', '有机'),
('Chinese', 'Inorganic', '无机'),
('Chinese', 'Urea', '尿素'),
('Chinese', 'DAP 18-46-0', '磷酸二铵'),
('Chinese', 'MOP', '氯化钾'),
('Chinese', 'Complex 15-15-15', '复合肥 15-15-15'),
('Chinese', 'Chicken manure', '鸡粪');

-- Nutrient contents in percent (P as P2O5, K as K2O); unit is the kg of one bag or load, price per unit.
CREATE TABLE fertMain ([Fertilizer source] VARCHAR(100) PRIMARY KEY, N DOUBLE, P DOUBLE, K DOUBLE, B DOUBLE,
    Cu DOUBLE, Fe DOUBLE, MgO DOUBLE, Mn DOUBLE, S DOUBLE, Zn DOUBLE, CaO DOUBLE, unit DOUBLE, price DOUBLE,
    type VARCHAR(20));
INSERT INTO fertMain VALUES
('Urea', 46, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 110, 'Inorganic'),
('DAP 18-46-0', 18, 46, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 165, 'Inorganic'),
('MOP', 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 50, 150, 'Inorganic'),
('Complex 15-15-15', 15, 15, 15, 0, 0, 0, 0, 0, 2, 0, 0, 50, 140, 'Inorganic'),
('Chicken manure', 1.6, 1.5, 0.9, 0, 0, 0.2, 0.6, 0, 0.3, 0, 2.4, 1000, 300, 'Organic'),
('Cattle manure', 0.6, 0.4, 0.5, 0, 0, 0.1, 0.2, 0, 0.1, 0, 0.8, 1000, 150, 'Organic');

-- Prices of a site that differ from fertMain.price.
CREATE TABLE fertSitePrice (site VARCHAR(20), [Fertilizer source] VARCHAR(100), price DOUBLE,
    PRIMARY KEY (site, [Fertilizer source]));
INSERT INTO fertSitePrice VALUES
('PH-ISA', 'Urea', 1350),
('PH-ISA', 'DAP 18-46-0', 1900),
('PH-ISA', 'MOP', 1500),
('PH-ISA', 'Complex 15-15-15', 1450);

CREATE TABLE siteData (id VARCHAR(20) PRIMARY KEY, region VARCHAR(100), district VARCHAR(100), currency VARCHAR(10));
INSERT INTO siteData VALUES
('CN-HE', 'North China Plain', 'Hebei', 'RMB'),
('CN-SD', 'North China Plain', 'Shandong', 'RMB'),
('PH-ISA', 'Cagayan Valley', 'Isabela', 'PHP');

-- conversion: units per hectare
CREATE TABLE siteArea (unit VARCHAR(20) PRIMARY KEY, conversion DOUBLE);
INSERT INTO siteArea VALUES ('ha', 1), ('mu', 15);

-- conversion: kg per unit
CREATE TABLE siteWeight (unit VARCHAR(20) PRIMARY KEY, conversion DOUBLE);
INSERT INTO siteWeight VALUES ('kg', 1), ('sack', 50);

CREATE TABLE files (key VARCHAR(100) PRIMARY KEY, file BLOB);
INSERT INTO files VALUES ('NESCH.xls', FILE_READ('src/main/db/NESCH.xls'));
