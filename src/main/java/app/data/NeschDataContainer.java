/*
 * Builds the one data container behind a crop nutrient decision tool. The constructor sets up
 * helpers, crop data, a local database source, a simulated spreadsheet, default settings and saved
 * state, then starts a worker. Requests are routed by their type parameter to subscription or
 * command handlers. initServices rebuilds site settings, unit conversion and the application plan,
 * then writes units and setting bindings into the sheet, while releaseServices drops two of those
 * services. saveLocalData syncs inputs, plans and results, and when its flags allow it rebuilds
 * localData as named tables of string rows taken from sheet cells and fertilizer arrays.
 */
package app.data;

import app.crop.CropDatabase;
import app.crop.CropSettings;
import obbemex.HTML5.DSSServer;
import obbemex.backend.ApplicationPlan;
import obbemex.backend.BackendContext;
import obbemex.backend.JdbcDatabaseBackend;
import obbemex.backend.SiteSettings;
import obbemex.backend.UnitConverter;
import obbemex.util.AppHelper;
import obbemex.util.ExcelSim;
import obbemex.util.ParamMap;

import java.util.ArrayList;
import java.util.List;

public final class NeschDataContainer extends BackendContext {

    /**
     * The order of steps matters. Crop data exists before the source is registered, and the sheet
     * exists before initContainer. Defaults are put before loadState runs, and the worker starts
     * only after all of this is in place.
     */
    public NeschDataContainer() {
        JdbcDatabaseBackend.sourceStamp = "2016-12-16 09:03:16";
        System.out.println("===>>>!Creating static Data Container!<<<===");

        AppHelper.initialize();
        cropDb = new CropDatabase(this);
        cropSettings = new CropSettings(this);
        cropSettings.setCrop("maize");

        // The local database is registered under a name key, and selectSource must use exactly the
        // same string. The server's real path is passed only in server mode; otherwise an empty
        // array is passed.
        dataSources.namedSources.put("java DSS local database",
                AppHelper.openDatabase("NESCH", "OALNDIAEMILMSMNLLAIO",
                        "71nxShnqyN93Nn9aU11xqY22SkH89y2uhg7Y2Sq7ruU93ruyk 1q32gun8HS7N1Urq3UaxhHhyY99k2",
                        AppHelper.serverMode?new String[]{DSSServer.realPath} : new String[0]));
        dataSources.selectSource("java DSS local database");
        excel = new ExcelSim("NESCH.xls", this);
        stageCount = 5;
        initContainer();
        setDefaultSettings();
        loadState();
        worker.start();
        System.out.println("===>>>!Static Data Container Created!<<<===");
    }

    @Override
    public void initSheets() {
        // Writes the area and weight units, each with its conversion factor, into K6:L7. Then it
        // binds region, province and grow_season as string settings to the cell pairs L16:M16
        // through L18:M18.
        excel.selectSheet("java DSS");
        excel.setCellValues("K6", siteSettings.areaUnit, "L6", siteSettings.areaConversion, "K7", siteSettings.weightUnit, "L7", siteSettings.weightConversion);
        bindSheetSettings(new String[]{"region", "string", "L16", "M16", "province", "string", "L17", "M17", "grow_season", "string", "L18", "M18"});

        siteSettings.siteId = getSetting("country");
    }

    @Override
    public String[] handleRequest(ParamMap params) {
        // prepareRequest runs for every request, including requests whose type is neither sub nor
        // cmd.
        prepareRequest();
        String s = params.get("type");
        // Any type other than sub or cmd, or none, gets a single empty string.
        return "sub".equals(s)? handleSubscription(params) :"cmd".equals(s)? handleCommand(params): new String[]{""};
    }

    @Override
    public void initServices() {
        // reloadSettings runs first, so the weight and area values are current. An existing
        // SiteSettings object is reinitialised, not replaced. UnitConverter is built before
        // ApplicationPlan because the plan takes it. initSheets runs last because it reads the
        // units from siteSettings.
        reloadSettings();
        if (siteSettings == null) {
            siteSettings = new SiteSettings(getSetting("weight"), getSetting("area"), this);
        } else {
            siteSettings.initFromConfig(getSetting("weight"), getSetting("area"), this);
        }
        unitConverter = new UnitConverter(this);
        applicationPlan = new ApplicationPlan(unitConverter, this);
        initSheets();
    }

    @Override
    public void releaseServices(){
        // saveLocalData dereferences both fields, so initServices must run again after this before
        // data is saved.
        unitConverter = null;
        applicationPlan = null;
    }

    @Override
    protected void setDefaultSettings() {
        // The flat array alternates keys and values: each even index holds a setting name and the
        // next index holds its default.
        putDefaults(new Object[]{
                "dssId", "NESCH",
                "currency", "RMB",
                "country", "",
                "NM.calOtherNutri", false,
                "KillFertBag", true,
                "sas_recommend_in", "rec_kg"
        });
    }

    @Override
    public void saveLocalData(){
        // These three syncs run on every save, even when the check below leaves localData
        // untouched.
        syncInputs();
        syncPlans();
        syncResults();
        /* local data is stored only if analytics were not sent yet, the fertilizer match
        and growing environment are verified and a nitrogen recommendation exists */
        if (!getFlag("analyticsSent") && getFlag("curNM_FertMatch") && getFlag("ssnm_verifiedGrowingEnv") && !getSetting("sas_N_SF").equals("n/a")) {
            // When the check passes, clearing first means every table is rebuilt from scratch.
            // When it fails, localData keeps its earlier contents.
            localData.clear();
            putMainData("NESCH_main", "M8");
            putGeoTag("NESCH_geoTag");
            putLocalTable("NESCH_localdata");

            // Every row begins with the "[entry no]" placeholder. This row holds M16 to M18, the
            // cells bound to region, province and grow season in initSheets.
            localData.put("NESCH_settings", new String[][]{{"[entry no]", excel.getString("M16"), excel.getString("M17"), excel.getString("M18")}});

            // The M10 amount is converted to base units through unitConverter. Inorganic and
            // organic N, P and K texts are then appended in that order.
            localData.put("NESCH_ffp", new String[][]{
                    {"[entry no]",
                            excel.getString("B6"),
                            unitConverter.toBaseAmount(excel.getFloat("M10"))+"",
                            excel.getString("N10"),
                            excel.getString("A6"),
                            excel.getInt("T10")+"",

                            getValueText("curNM_inorgN"),getValueText("curNM_inorgP"),getValueText("curNM_inorgK"),
                            getValueText("curNM_orgN"),getValueText("curNM_orgP"),getValueText("curNM_orgK")
                    }
            });
            // buildStageTables returns two tables, with stage rows at index 0 and fertilizer rows
            // at index 1. Both are stored only when there is at least one stage row, so fertilizer
            // rows without stages are dropped.
            String[][][] allStages = buildStageTables(applicationPlan.getStages(), applicationPlan.getFertilizers());
            String[][] stageRows = allStages[0];
            String[][] fertRows = allStages[1];
            if (stageRows.length != 0) {
                // NESCH_ffp_splits
                localData.put("NESCH_ffp_splits", stageRows);
                // NESCH_ffp_fert
                localData.put("NESCH_ffp_fert", fertRows);
            }

            localData.put("NESCH_SSNM", new String[][]{
                    {"[entry no]",
                            excel.getString("A9"),
                            excel.getString("Q18"),
                            excel.getString("Q19"),
                            getValueText("ssnm_manureN"),
                            getValueText("ssnm_manureP"),
                            getValueText("ssnm_manureK"),
                            excel.getString("Q23"),
                            excel.getString("Q24"),
                            excel.getString("E11"),
                            excel.getString("E12"),
                            excel.getString("E13"),
                            excel.getString("C8"),
                            excel.getString("C9"),
                            excel.getString("C10")
                    }
            });
            // The estimate-yield table and its soil-problem rows are written only when L20 is
            // neither empty nor the text "null".
            if(!excel.getString("L20").equals("")&&!excel.getString("L20").equals("null")){
                localData.put("NESCH_SSNM_EstimateYield", new String[][]{
                        {"[entry no]",
                                excel.getString("M20"),
                                excel.getString("M22"),
                                excel.getString("M23"),
                                excel.getString("M24"),
                                excel.getString("M25"),
                                excel.getString("M30"),
                                excel.getString("A9"),
                                excel.getString("A16")
                        }

                });
                // Each true flag in M26 to M29 adds one nutrient row. For example, M26 and M29
                // true gives two rows, Boron then Zinc. When no flag is true, no table is written.
                List<String[]> list=new ArrayList<>();
                if(excel.getBoolean("M26")) list.add(new String[]{"[entry no]", "Boron"});
                if(excel.getBoolean("M27")) list.add(new String[]{"[entry no]", "Magnessium"});
                if(excel.getBoolean("M28")) list.add(new String[]{"[entry no]", "Sulfur"});
                if(excel.getBoolean("M29")) list.add(new String[]{"[entry no]", "Zinc"});
                if (!list.isEmpty()) {
                    localData.put("NESCH_SSNM_EstimateYield_SoilProblems", list.toArray(new String[list.size()][]));
                }
            }
            // The previous-crop tables are skipped whenever M32 reads "n/a". Within this branch,
            // the fertilizer table is written if either array has entries.
            if(!excel.getString("M32").equals("n/a")){
                localData.put("NESCH_SSNM_previousCrop", new String[][]{{"[entry no]",
                        excel.getString("M32"),
                        excel.getString("M33"),
                        unitConverter.toBaseAmount(excel.getFloat("M34")) + "",
                        excel.getString("M35"),
                        excel.getString("A19"),
                        excel.getString("M36"),

                        getValueText("prevCrop_inorgN"),getValueText("prevCrop_inorgP"),getValueText("prevCrop_inorgK"),
                        getValueText("prevCrop_orgN"),getValueText("prevCrop_orgP"),getValueText("prevCrop_orgK")
                }
                });

                if (prevCropFerts.length != 0 || prevCropRates.length != 0) {
                    localData.put("NESCH_SSNM_previousCrop_fert", buildFertilizerRows(prevCropFerts, prevCropRates));
                }
            }


            // The manure table is written only when manureFerts has at least one entry.
            if (manureFerts.length != 0) {
                localData.put("NESCH_SSNM_manure", buildManureRows(manureFerts));
            }
            // The NPK response row is written only when L38 is neither empty nor the text "null".
            if(!excel.getString("L38").equals("")&&!excel.getString("L38").equals("null")) {
                String[] npkRow = new String[]{
                        "[entry no]",
                        excel.getString("M38"),
                        excel.getString("M39"),
                        excel.getString("M40"),
                        excel.getString("M41"),
                        excel.getString("M42")
                };
                localData.put("NESCH_SSNM_estimateNPKResponse", new String[][]{
                        npkRow
                });
            }
            // The sources row is stored on every passing save. Its cells follow this order: R26 to
            // R28, then Q29, Q30, Q32 and Q31.
            String[] sourcesRow = new String[]{
                    "[entry no]",
                    excel.getString("R26"),
                    excel.getString("R27"),
                    excel.getString("R28"),
                    excel.getString("Q29"),
                    excel.getString("Q30"),
                    excel.getString("Q32"),
                    excel.getString("Q31")
            };
            localData.put("NESCH_SourcesSplit", new String[][]{
                    sourcesRow
            });
            // Uses the same two-table pattern as the stage tables: index 0 holds splits and index
            // 1 the fertilizer list, and the list is kept only when splits exist.
            String[][][] allFertStages= buildSplitTables(sourceFerts);
            String[][] fertSplits =allFertStages[0];
            String[][] fertList=allFertStages[1];
            System.out.println("fertlist length:"+allFertStages[1].length);
            if (fertSplits.length != 0) {
                localData.put("NESCH_SourcesSplit_splits", fertSplits);
                localData.put("NESCH_SourcesSplit_fert", fertList);
            }
            // The profit analysis is one cell, Q34, and it is written on every save that passes
            // the check.
            localData.put("NESCH_profitAnalysis", new String[][]{
                    {"[entry no]", excel.getString("Q34")}
            });
        }
    }

}
