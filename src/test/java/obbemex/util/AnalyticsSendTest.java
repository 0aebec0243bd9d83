package obbemex.util;

import app.data.NeschDataContainer;
import obbemex.stub.AnalyticsServerStub;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.LinkedHashMap;

import static org.junit.Assert.*;

/**
 * Sending: the container's dump worker posts each dump kept in config to
 * the analytics server with AppHelper.postData and deletes the row once the server stored
 * it. The worker's 5-minute sleep is cut short by interrupting it, which starts its next pass.
 */
public class AnalyticsSendTest {

    static NeschDataContainer container;

    @BeforeClass
    public static void startContainer() throws Exception {
        container = new NeschDataContainer();
        assertTrue("first pass of the worker", await(AnalyticsSendTest::workerSleeps, 60000));
    }

    @Test
    public void dumpReachesTheServerAndItsRowIsDeleted() throws Exception {
        int port = AppHelper.findFreePort(9350);
        AnalyticsServerStub server = AnalyticsServerStub.launch(port);
        try {
            keepDump("analyticsDump_net_up", "net-up", port);
            assertTrue(wakeUntil(() -> !dumpKept("analyticsDump_net_up")));
            assertStored(server, "net-up");
        } finally {
            server.stop();
        }
    }

    @Test
    public void dumpStaysWhileTheServerIsDownAndIsSentOnALaterPass() throws Exception {
        int port = AppHelper.findFreePort(9350);
        keepDump("analyticsDump_net_down", "net-down", port);
        container.worker.interrupt();
        // The pass ends with the status check, which finds the server OFFLINE.
        assertTrue(await(() -> workerSleeps() && container.getSetting("dataAnalyticsServerState").equals("OFFLINE"), 60000));
        assertTrue(dumpKept("analyticsDump_net_down"));

        AnalyticsServerStub server = AnalyticsServerStub.launch(port);
        try {
            assertTrue(wakeUntil(() -> !dumpKept("analyticsDump_net_down")));
            assertStored(server, "net-down");
        } finally {
            server.stop();
        }
    }

    /** Between passes: a dump of one NESCH_settings row, the server on the port, state ONLINE. */
    static void keepDump(String key, String entry, int port) throws InterruptedException {
        assertTrue(await(AnalyticsSendTest::workerSleeps, 60000));
        LinkedHashMap<String, String[][]> tables = new LinkedHashMap<String, String[][]>();
        tables.put("NESCH_settings", new String[][]{{entry, "Hebei", "Shijiazhuang", "spring"}});
        container.put("dataAnalyticsServer", "http://localhost:" + port + "/dssAnalytics");
        container.put("dataAnalyticsServerState", "ONLINE");
        assertTrue(container.dataSources.execute("INSERT INTO config VALUES(?, ?)", new Object[]{key, CsvTables.toCsv(tables)}));
        assertTrue(dumpKept(key));
    }

    static void assertStored(AnalyticsServerStub server, String entry) {
        String[][] rows = server.db.query("SELECT col_2, col_3, col_4 FROM NESCH_settings WHERE col_1=?", new Object[]{entry});
        assertArrayEquals(new String[][]{{"Hebei", "Shijiazhuang", "spring"}}, rows);
    }

    static boolean dumpKept(String key) {
        for (String[] row : container.registry.queryDefaultAlternate("offlineDataAnDump", new Object[0])) {
            if (row[0].equals(key)) {
                return true;
            }
        }
        return false;
    }

    static boolean workerSleeps() {
        StackTraceElement[] stack = container.worker.getStackTrace();
        return stack.length > 1 && stack[0].getClassName().equals("java.lang.Thread")
                && stack[0].getMethodName().startsWith("sleep") && stack[1].getClassName().endsWith("AnalyticsDumpWorker");
    }

    /** Wakes the sleeping worker for another pass until the condition holds (60 s at most). */
    static boolean wakeUntil(Condition done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.holds() && System.currentTimeMillis() < end) {
            if (await(AnalyticsSendTest::workerSleeps, 20000)) {
                container.worker.interrupt();
            }
            await(done, 3000);
        }
        return done.holds();
    }

    static boolean await(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return condition.holds();
    }

    interface Condition {
        boolean holds();
    }
}
