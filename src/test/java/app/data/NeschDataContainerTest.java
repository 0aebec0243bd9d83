/*
 * Drives NeschDataContainer with the same type=sub requests the page sends, then checks what ends
 * up in the settings, the local NESCH_ tables and the offline dump rows. One container is built
 * for the whole class and shared by every test, so each test keys its rows with a System.nanoTime
 * value and reads only those. The weight unit and the GPS hook are put back in finally blocks so
 * later tests see the defaults. A second container is built only to show that settings are read
 * back after a restart.
 */
package app.data;

import obbemex.backend.BackendContext;
import obbemex.backend.Fertilizer;
import obbemex.backend.GPS;
import obbemex.util.ParamMap;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.*;

/**
 * Settings survive a restart, and a session passing the gate lands in the local
 * tables and a dump row, on the real container and default database.
 */
public class NeschDataContainerTest {
    /**
     * Created once in create, so settings written by one test remain visible to the tests that run
     * after it.
     */
    static NeschDataContainer container;

    @BeforeClass
    public static void create() {
        container = new NeschDataContainer();
    }

    /**
     * Builds a request with type=sub and every pair under p, passed as given with each name
     * followed by its value. For example, submit(c, "grow_season", "Spring") gives p =
     * [grow_season, Spring]. Element 0 of the answer is the HTML table, as
     * aRequestRebuildsReleasedServices reads it.
     */
    static String[] submit(NeschDataContainer c, String... pairs) {
        HashMap<String, String[]> map = new HashMap<String, String[]>();
        map.put("type", new String[]{"sub"});
        map.put("p", pairs);
        return c.handleRequest(new ParamMap(map));
    }

    /**
     * Queries the shared container's data sources with param as the only bind value; the result is
     * an empty array when no row matches.
     */
    static String[][] rows(String sql, String param) {
        return container.dataSources.query(sql, new Object[][]{{param}});
    }

    @Test
    public void settingsSurviveARestart() {
        // The value is unique per run, so a setting stored by an earlier run cannot make the check
        // pass.
        String season = "season " + System.nanoTime();
        submit(container, "grow_season", season, "currentNM_FieldSizeHa", "3.5");
        // The new container reads the stored settings again, so matching values show that the
        // submit was persisted and not only held in memory.
        NeschDataContainer restarted = new NeschDataContainer();
        assertEquals(season, restarted.getSetting("grow_season"));
        assertEquals(3.5f, restarted.getValue("currentNM_FieldSizeHa"), 0);
    }

    @Test
    public void weightConvertsWithTheWeightUnitFactor() {
        try {
            // With the sack unit, 100 converts to 2.0, a factor of 50. The kg unit is restored in
            // finally because the container is shared.
            container.siteSettings.loadWeightConversion("sack");
            assertEquals(2.0, container.siteSettings.convertWeight(100), 0);
        } finally {
            container.siteSettings.loadWeightConversion("kg");
        }
    }

    @Test
    public void sheetLookupForNoHitsGivesNone() {
        // A lookup whose key matches no row gives an empty array, not null.
        assertEquals(0, container.excel.lookupValues("java DSS", "L6", "K6", "ha", 2, "java DSS", "L6", 0).length);
    }

    @Test
    public void aRequestRebuildsReleasedServices() {
        // After the services are released, the next request must rebuild them: the answer still
        // echoes 4 and applicationPlan is set again.
        container.releaseServices();
        assertTrue(submit(container, "currentNM_FieldSizeHa", "4")[0].contains("<td>4</td>"));
        assertNotNull(container.applicationPlan);
    }

    @Test
    public void sessionPassingTheGateIsStoredWithADumpRow() {
        String region = "pass " + System.nanoTime();
        // These yield values are non-empty, unlike those in sessionFailingTheGateStoresNothing, so
        // this session passes the gate.
        submit(container, "region", region, "province", "Hebei", "grow_season", "Summer", "currentNM_FieldSizeHa", "2",
                "currentNM_YieldAtMC", "7", "ssnm_attainableYield", "9", "ssnm_soilZn", "true", "prevCrop_name", "wheat");
        // A single Urea entry of 2 at stage 0, which becomes the NESCH_ffp_fert row checked below.
        container.applicationPlan.addFertilizerToStage(0, new Fertilizer(container.unitConverter, container.siteSettings, "Urea", 2f, container));
        // Fixed coordinates let the geo tag row be matched. The hook is reset to null in finally
        // so other tests run without GPS.
        BackendContext.gps = new GPS() {
            public String getLatitude() { return "38.04"; }
            public String getLongitude() { return "114.51"; }
        };
        try {
            container.flushAnalytics();
        } finally {
            BackendContext.gps = null;
        }
        assertTrue(container.getFlag("analyticsSent"));
        // The newest row for this region (col_1 descending) gives the entry key that links the
        // rows in the other tables.
        String[][] settings = rows("SELECT \"col_1\", \"col_3\", \"col_4\" FROM \"NESCH_settings\" WHERE \"col_2\"=? ORDER BY \"col_1\" DESC", region);
        assertTrue(settings.length >= 1);
        assertArrayEquals(new String[]{"Hebei", "Summer"}, new String[]{settings[0][1], settings[0][2]});
        String entry = settings[0][0];
        assertEquals("38.04", rows("SELECT \"col_2\" FROM \"NESCH_geoTag\" WHERE \"col_1\"=?", entry)[0][0]);
        assertArrayEquals(new String[]{"s1-1", "split 1", "Urea", "2.0", "100.0", "23.0", "0.0", "0.0"},
                rows("SELECT \"col_2\", \"col_3\", \"col_4\", \"col_5\", \"col_6\", \"col_7\", \"col_8\", \"col_9\" FROM \"NESCH_ffp_fert\" WHERE \"col_1\"=?", entry)[0]);
        // ssnm_soilZn=true is stored as the soil problem Zinc.
        assertEquals("Zinc", rows("SELECT \"col_2\" FROM \"NESCH_SSNM_EstimateYield_SoilProblems\" WHERE \"col_1\"=?", entry)[0][0]);
        assertEquals("wheat", rows("SELECT \"col_2\" FROM \"NESCH_SSNM_previousCrop\" WHERE \"col_1\"=?", entry)[0][0]);
        String dump = null;
        // The dump row is found by the key analyticsDump_ plus the entry key. It must start with
        // the NESCH_main header and hold the entry's own settings line.
        for (String[] row : container.registry.queryDefaultAlternate("offlineDataAnDump", new Object[0]))
            if (row[0].equals("analyticsDump_" + entry)) dump = row[1];
        assertTrue(dump, dump.startsWith("tbl_header,NESCH_main") && dump.contains(entry + "," + region + ",Hebei,Summer"));
    }

    @Test
    public void sessionFailingTheGateStoresNothing() {
        String region = "fail " + System.nanoTime();
        // Empty yield values fail the gate, so nothing may be stored and the flag stays false.
        submit(container, "region", region, "currentNM_YieldAtMC", "", "ssnm_attainableYield", "");
        container.flushAnalytics();
        assertEquals("n/a", container.getSetting("sas_N_SF"));
        assertFalse(container.getFlag("analyticsSent"));
        assertEquals(0, rows("SELECT \"col_1\" FROM \"NESCH_settings\" WHERE \"col_2\"=?", region).length);
    }
}
