package obbemex.backend;

import app.crop.CropDatabase;
import app.crop.CropSettings;
import javafx.application.Platform;
import obbemex.util.AndroidRepCopier;
import obbemex.util.AppHelper;
import obbemex.util.CsvTables;
import obbemex.util.ExcelSim;
import obbemex.util.MarkupHelper;
import obbemex.util.ParamMap;
import obbemex.util.SMS;
import org.apache.commons.lang3.StringEscapeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data container of a DSS: one store of named values (settings, inputs and results), the
 * settings saved in the config table, the localization, the workbook bound to the settings, the
 * plans, and the local analytics tables with the dumps kept for the analytics server.
 */
public abstract class BackendContext
{
    public static AndroidRepCopier reportCopier;
    public static SMS sms;
    public static GPS gps;

    /**
     * Key prefix of the dump rows in config; the offlineDataAnDump query selects these rows.
     */
    static final String DUMP_PREFIX = "analyticsDump_";
    private static final String SAVE_SQL = "MERGE INTO config(key, value) KEY(key) VALUES(?, ?)";
    private static final Pattern LOCKEY = Pattern.compile("(<(\\w+)[^>]*\\slockey=[\"']([^\"']*)[\"'][^>]*>)[^<]*(</\\2>)");
    /**
     * Workbook result cells read back into values: cell, value name.
     */
    private static final String[] RESULT_CELLS = {"O10", "curNM_FertMatch", "O16", "ssnm_verifiedGrowingEnv", "O26", "sas_N_SF"};

    public DataSourceRegistry dataSources = new DataSourceRegistry();
    // Built here, because the workbook is read through it before initContainer runs.
    public NamedQueries registry = new NamedQueries(this);
    public Localization localization;
    public Styles styles;
    public ExcelSim excel;
    public HashMap<String, ExcelSim> excelByName = new HashMap<String, ExcelSim>();
    public SiteSettings siteSettings;
    public UnitConverter unitConverter;
    public ApplicationPlan applicationPlan;
    public int stageCount;
    public CropDatabase cropDb;
    public CropSettings cropSettings;
    public LinkedHashMap<String, String[][]> localData = new LinkedHashMap<String, String[][]>();
    public Fertilizer[] prevCropFerts = new Fertilizer[0];
    public Fertilizer[] prevCropRates = new Fertilizer[0];
    public Fertilizer[] manureFerts = new Fertilizer[0];
    public ApplicationStage[] sourceFerts;
    public Thread worker;
    public SiteUpdateTask siteUpdate;
    public ViewUpdateTask viewUpdate;
    public MarkupHelper helper;

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private final Map<String, String> cache = new ConcurrentHashMap<String, String>();
    /**
     * Setting name to {type, L cell, M cell}.
     */
    private final LinkedHashMap<String, String[]> bindings = new LinkedHashMap<String, String[]>();
    private long lastEntry = 0;

    public static class Styles
    {
        public String getStyle()
        {
            return Localization.defaultStyle;
        }
    }

    public abstract void initSheets();

    public abstract String[] handleRequest(ParamMap params);

    public abstract void initServices();

    public abstract void releaseServices();

    protected abstract void setDefaultSettings();

    public abstract void saveLocalData();

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value)
    {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    /**
     * Alternating name and value.
     */
    public void putAll(Object... pairs)
    {
        for (int i = 0; i + 1 < pairs.length; i += 2)
            put((String) pairs[i], pairs[i + 1]);
    }

    /**
     * Sets only the keys that are not set yet.
     */
    public void putDefaults(Object[] pairs)
    {
        for (int i = 0; i + 1 < pairs.length; i += 2)
            if (!values.containsKey(pairs[i])) put((String) pairs[i], pairs[i + 1]);
    }

    public String getSetting(String key)
    {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * 0 when unset or not numeric.
     */
    public float getValue(String key)
    {
        Object value = values.get(key);
        if (value instanceof Number) return ((Number) value).floatValue();
        try
        {
            return value instanceof String ? Float.parseFloat(((String) value).trim()) : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * The text shown for a value: whole numbers without decimals (2.0 gives "2").
     */
    public String getValueText(String key)
    {
        Object value = values.get(key);
        if (value instanceof Number)
        {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
        }
        return getSetting(key);
    }

    public boolean hasValue(String key)
    {
        return values.containsKey(key);
    }

    public boolean isEnabled(String key)
    {
        return getSetting(key).equals("true");
    }

    public boolean getFlag(String key)
    {
        return isEnabled(key);
    }

    public String translate(String key)
    {
        return localization.translate(key);
    }

    /**
     * Stores the language setting (also in config).
     */
    public void applyLocale(String lang)
    {
        put("language", lang);
        saveSetting("language", lang);
    }

    /**
     * Loads the strings of the language and refreshes the cached page.
     */
    public void loadLocale(String lang)
    {
        localization.loadLanguage(lang);
        updateView();
    }

    private void saveSetting(String key, Object value)
    {
        dataSources.execute(SAVE_SQL, new Object[][]{{key, String.valueOf(value)}});
    }

    /**
     * Needs the database selected and the workbook built; stageCount is the number of source
     * and splitting stages.
     */
    public void initContainer()
    {
        styles = new Styles();
        localization = new Localization("English", this);
        helper = new MarkupHelper(this);
        sourceFerts = new ApplicationStage[stageCount];
        for (int i = 0; i < stageCount; i++)
            sourceFerts[i] = new ApplicationStage(0);
        siteUpdate = new SiteUpdateTask(this);
        viewUpdate = new ViewUpdateTask(this);
        worker = new Thread(new AnalyticsDumpWorker(this));
        if (excel != null && excel.sheet != null) excelByName.put(excel.sheet.getSheetName(), excel);
        initServices();
    }

    /**
     * The settings saved in config (all rows but the dumps) into the values.
     */
    public void reloadSettings()
    {
        for (String[] row : dataSources.query("SELECT key, value FROM config WHERE key NOT LIKE ?", new Object[][]{{DUMP_PREFIX + "%"}}))
            if (row[1] != null) put(row[0], row[1]);
    }

    /**
     * Saved settings over the defaults, then the language, then the site settings.
     */
    public void loadState()
    {
        reloadSettings();
        String lang = getSetting("language");
        localization.loadLanguage(lang.equals("") ? "English" : lang);
        siteSettings.initWithSiteCode(getSetting("country"), getSetting("weight"), getSetting("area"), this);
        initSheets();
    }

    public void prepareRequest()
    {
        if (unitConverter == null || applicationPlan == null) initServices();
    }

    /**
     * p holds name, value pairs: each is put and saved; the pair named language switches the
     * language instead. A changed value starts a new session, not sent yet. Element 0 is the view
     * of the bound settings and the names sent; with report, it is a whole HTML report and a
     * second element marks the download.
     */
    public synchronized String[] handleSubscription(ParamMap params)
    {
        String[] p = params.getArray("p") == null ? new String[0] : params.getArray("p");
        LinkedHashSet<String> shown = new LinkedHashSet<String>(bindings.keySet());
        boolean changed = false;
        for (int i = 0; i < p.length; i += 2)
        {
            if (p[i].equals("")) continue;
            String value = i + 1 < p.length ? p[i + 1] : "";
            if (p[i].equals("language")) new LocaleLoadTask(this, value).run();
            else
            {
                changed |= !value.equals(getSetting(p[i]));
                put(p[i], value);
                saveSetting(p[i], value);
            }
            shown.add(p[i]);
        }
        if (changed) markSent(false);
        syncInputs();
        syncPlans();
        syncResults();
        StringBuilder view = new StringBuilder("<table class='values'>");
        for (String name : shown)
            view.append("<tr><td lockey=\"").append(escape(name)).append("\">").append(escape(localization.translatePlain(name)))
                .append("</td><td>").append(escape(getValueText(name))).append("</td></tr>");
        view.append("</table>");
        if (params.get("report") == null) return new String[]{view.toString()};
        String title = escape(getSetting("dssId") + " - " + localization.translatePlain("report"));
        String html = "<!DOCTYPE html>\n<html><head><meta charset='utf-8'><title>" + title + "</title>" + styles.getStyle()
            + "</head><body><h1>" + title + "</h1><p>" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + "</p>"
            + view + "</body></html>";
        if (reportCopier != null) reportCopier.save(html, this);
        return new String[]{html, "report.html"};
    }

    private static String escape(String text)
    {
        return StringEscapeUtils.escapeHtml4(text);
    }

    /**
     * Runs the command on the JavaFX thread, starting the toolkit when it is not running.
     */
    public String[] handleCommand(ParamMap params)
    {
        CommandTask task = new CommandTask(this, String.valueOf(params.get("cmd")), params);
        Platform.setImplicitExit(false);
        try
        {
            Platform.startup(task);
        }
        catch (IllegalStateException running)
        {
            Platform.runLater(task);
        }
        return new String[]{""};
    }

    /**
     * The cached text of the key, or the key itself when none is cached.
     */
    public String getCached(String key)
    {
        String text = cache.get(key);
        return text == null ? key : text;
    }

    /**
     * Quads of setting name, type (string, float or boolean), input (L) cell and result (M) cell.
     */
    public void bindSheetSettings(String[] quads)
    {
        for (int i = 0; i + 3 < quads.length; i += 4)
            bindings.put(quads[i], new String[]{quads[i + 1], quads[i + 2], quads[i + 3]});
    }

    /**
     * Writes the bound settings into their input cells; the workbook recalculates.
     */
    public void syncInputs()
    {
        ArrayList<Object> cells = new ArrayList<Object>();
        for (Map.Entry<String, String[]> binding : bindings.entrySet())
        {
            String type = binding.getValue()[0];
            cells.add(binding.getValue()[1]);
            cells.add(type.equals("float") ? (Object) getValue(binding.getKey())
                : type.equals("boolean") ? (Object) isEnabled(binding.getKey()) : getSetting(binding.getKey()));
        }
        excel.setCellValues(cells.toArray());
    }

    /**
     * Puts the nutrient totals of the plans and writes the plan values the workbook needs.
     */
    public void syncPlans()
    {
        ArrayList<Fertilizer> staged = new ArrayList<Fertilizer>(), sources = new ArrayList<Fertilizer>();
        for (ApplicationStage stage : applicationPlan.getStages())
            for (Fertilizer f : stage.getFertilizers()) staged.add(f);
        for (ApplicationStage stage : sourceFerts)
            for (Fertilizer f : stage.getFertilizers()) sources.add(f);
        float[] inorg = putTotals("curNM_inorg", staged.toArray(new Fertilizer[0]));
        float[] org = putTotals("curNM_org", applicationPlan.getFertilizers());
        float[] prevKg = putTotals("prevCrop_inorg", prevCropFerts);
        float[] prevOrgKg = putTotals("prevCrop_org", prevCropRates);
        float[] manure = putTotals("ssnm_manure", manureFerts);
        float planKg = inorg[3] + org[3];
        int splits = countSplits(applicationPlan.getStages());
        put("currentNM_splits", (float) splits);
        excel.setCellValues("A6", getSetting("crop"), "L8", getValue("currentNM_FieldSizeHa"),
            "C8", inorg[0] + org[0], "C9", inorg[1] + org[1], "C10", inorg[2] + org[2],
            // Without plan fertilizers, the amount the farmer gave for the current practice.
            "L10", planKg > 0 ? planKg : getValue("currentNM_fertKg"), "T10", splits,
            "Q19", getValue("currentNM_YieldAtMC"), "L20", numberOrBlank("ssnm_attainableYield"),
            "Q20", manure[0], "Q21", manure[1], "Q22", manure[2],
            "L26", isEnabled("ssnm_soilB"), "L27", isEnabled("ssnm_soilMg"), "L28", isEnabled("ssnm_soilS"), "L29", isEnabled("ssnm_soilZn"),
            "Q29", countSplits(sourceFerts), "Q30", putTotals("sas", sources.toArray(new Fertilizer[0]))[3],
            "L32", getSetting("prevCrop_name"), "L33", getValue("prevCrop_yield"), "L34", prevKg[3] + prevOrgKg[3],
            "L35", getSetting("prevCrop_residue"), "L36", getSetting("prevCrop_manure"),
            "L38", numberOrBlank("ssnm_npkPlotYield"), "Q33", getValue("profit_grainPrice"), "Q35", getValue("profit_fertPrice"));
    }

    /**
     * Puts prefix N, P and K (per ha) and returns them with the total kg at index 3.
     */
    private float[] putTotals(String prefix, Fertilizer[] ferts)
    {
        float[] sum = new float[4];
        for (Fertilizer f : ferts)
        {
            sum[0] += f.getFirstNutrientAmount();
            sum[1] += f.getSecondNutrientAmount();
            sum[2] += f.getThirdNutrientAmount();
            sum[3] += f.getTotalAmount();
        }
        putAll(prefix + "N", sum[0], prefix + "P", sum[1], prefix + "K", sum[2]);
        return sum;
    }

    private static int countSplits(ApplicationStage[] stages)
    {
        int n = 0;
        for (ApplicationStage stage : stages)
            if (stage.getFertilizers().length != 0) n++;
        return n;
    }

    private Object numberOrBlank(String key)
    {
        return getSetting(key).trim().equals("") ? "" : (Object) getValue(key);
    }

    /**
     * Reads each binding's result cell into its value, and the results the analytics gate reads.
     */
    public void syncResults()
    {
        for (Map.Entry<String, String[]> binding : bindings.entrySet())
            put(binding.getKey(), cellValue(binding.getValue()[2]));
        for (int i = 0; i < RESULT_CELLS.length; i += 2)
            put(RESULT_CELLS[i + 1], cellValue(RESULT_CELLS[i]));
    }

    private Object cellValue(String ref)
    {
        Object value = excel.getValue(ref);
        return value == null ? "" : value;
    }

    /**
     * Entry no, platform, date, agent, contact, farmer, site, language and the cell's value.
     */
    public void putMainData(String table, String cell)
    {
        localData.put(table, new String[][]{{"[entry no]", AppHelper.isAndroid() ? "Android" : "Java",
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), getSetting("agentName"), getSetting("agentContact"),
            getSetting("farmerName"), siteSettings.getSiteId(), getSetting("language"), excel.getString(cell)}});
    }

    /**
     * Latitude and longitude, only when a GPS is set.
     */
    public void putGeoTag(String table)
    {
        if (gps != null)
        {
            // the latitude is read first, it refreshes the location
            String latitude = String.valueOf(gps.getLatitude());
            localData.put(table, new String[][]{{"[entry no]", latitude, String.valueOf(gps.getLongitude())}});
        }
    }

    public void putLocalTable(String table)
    {
        localData.put(table, new String[][]{{"[entry no]", siteSettings.areaUnit, String.valueOf(siteSettings.areaConversion),
            siteSettings.weightUnit, String.valueOf(siteSettings.weightConversion), siteSettings.currencyCode}});
    }

    /**
     * {split rows, fertilizer rows}: a split row per stage holding fertilizers (entry, split no,
     * day, count), and a fertilizer row per fertilizer of those stages ("s1-1", ...) and per
     * fertilizer of ferts ("o-1", ...).
     */
    public String[][][] buildStageTables(ApplicationStage[] stages, Fertilizer[] ferts)
    {
        ArrayList<String[]> splits = new ArrayList<String[]>(), rows = new ArrayList<String[]>();
        for (int i = 0; i < stages.length; i++)
        {
            Fertilizer[] list = stages[i].getFertilizers();
            if (list.length == 0) continue;
            splits.add(new String[]{"[entry no]", String.valueOf(i + 1), String.valueOf(stages[i].getDay()), String.valueOf(list.length)});
            addFertilizerRows(rows, "s" + (i + 1) + "-", "split " + (i + 1), list);
        }
        addFertilizerRows(rows, "o-", "organic", ferts);
        return new String[][][]{splits.toArray(new String[0][]), rows.toArray(new String[0][])};
    }

    public String[][][] buildSplitTables(ApplicationStage[] stages)
    {
        return buildStageTables(stages, new Fertilizer[0]);
    }

    public String[][] buildFertilizerRows(Fertilizer[] inorganic, Fertilizer[] organic)
    {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        addFertilizerRows(rows, "i-", "inorganic", inorganic);
        addFertilizerRows(rows, "o-", "organic", organic);
        return rows.toArray(new String[0][]);
    }

    public String[][] buildManureRows(Fertilizer[] ferts)
    {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        addFertilizerRows(rows, "m-", "manure", ferts);
        return rows.toArray(new String[0][]);
    }

    /**
     * Entry no, id (unique within the entry), group, name, quantity, total kg, N, P, K.
     */
    private static void addFertilizerRows(List<String[]> rows, String id, String group, Fertilizer[] ferts)
    {
        for (int j = 0; j < ferts.length; j++)
            rows.add(new String[]{"[entry no]", id + (j + 1), group, ferts[j].getName(), String.valueOf(ferts[j].getQuantity()),
                String.valueOf(ferts[j].getTotalAmount()), String.valueOf(ferts[j].getFirstNutrientAmount()),
                String.valueOf(ferts[j].getSecondNutrientAmount()), String.valueOf(ferts[j].getThirdNutrientAmount())});
    }

    /**
     * Stores what saveLocalData collected into the local tables (col_1..col_n, created on first
     * save) under one new entry number, keeps the same tables as a CSV dump row in config and
     * marks the session sent.
     */
    public synchronized void flushAnalytics()
    {
        prepareRequest();
        saveLocalData();
        if (localData.isEmpty()) return;
        lastEntry = Math.max(System.currentTimeMillis(), lastEntry + 1);
        String entry = String.valueOf(lastEntry);
        LinkedHashMap<String, String[][]> dump = new LinkedHashMap<String, String[][]>();
        for (Map.Entry<String, String[][]> table : localData.entrySet())
        {
            String[][] rows = table.getValue();
            int width = 0;
            for (String[] row : rows) width = Math.max(width, row.length);
            String[] columns = new String[width];
            for (int c = 0; c < width; c++) columns[c] = "col_" + (c + 1);
            String[] sql = CsvTables.buildSqlStatements(new String[]{"CREATE TABLE", "INSERT"}, table.getKey(), columns);
            dataSources.execute(sql[0]);
            String[][] stored = new String[rows.length][width];
            for (int r = 0; r < rows.length; r++)
            {
                for (int c = 0; c < width; c++)
                {
                    String value = c < rows[r].length ? rows[r][c] : null;
                    stored[r][c] = "[entry no]".equals(value) ? entry : value == null ? "[null]" : value;
                }
                if (!dataSources.execute(sql[1], new Object[][]{stored[r]}))
                    System.err.println("unable to store a row of " + table.getKey());
            }
            dump.put(table.getKey(), stored);
        }
        saveSetting(DUMP_PREFIX + entry, CsvTables.toCsv(dump));
        localData.clear();
        markSent(true);
    }

    /**
     * Saved, so a restart does not store the same session again.
     */
    private void markSent(boolean sent)
    {
        put("analyticsSent", sent);
        saveSetting("analyticsSent", sent);
    }

    /**
     * Flushes the session; the connection stays open for the compaction that follows.
     */
    public void shutdown()
    {
        flushAnalytics();
    }

    public void updateSite()
    {
        put("dataAnalyticsServerState", AppHelper.checkServerStatus(getSetting("dataAnalyticsServer")));
    }

    /**
     * Caches the page with its lockey labels in the current language and that language selected.
     */
    public void updateView()
    {
        String page = AppHelper.readTextResource("/obbemex/HTML5/index.html");
        if (page == null) return;
        Matcher label = LOCKEY.matcher(page);
        StringBuffer view = new StringBuffer();
        while (label.find())
            label.appendReplacement(view, Matcher.quoteReplacement(label.group(1) + localization.translatePlain(label.group(3)) + label.group(4)));
        label.appendTail(view);
        String option = "<option value=\"" + localization.language + "\"";
        cache.put("cache", view.toString().replace(option + ">", option + " selected>"));
    }
}
