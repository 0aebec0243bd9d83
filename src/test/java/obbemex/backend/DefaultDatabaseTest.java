/*
 * Opens the default database in a fresh temporary directory through AppHelper.openDatabase. Wrong
 * credentials give no connection, and a reopen with the same stamp keeps the file. The test then
 * queries the database through NamedQueries. Context stubs every abstract hook, so only its data
 * sources are used.
 */
package obbemex.backend;

import obbemex.util.AppHelper;
import obbemex.util.ParamMap;
import org.junit.Test;

import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * The default database built from src/main/db/nesch.sql opens as NeschDataContainer opens it and
 * answers the named queries.
 */
public class DefaultDatabaseTest {
    /**
     * The credentials the database is opened with. The test appends a character to the password to
     * make a wrong one.
     */
    static final String USER = "OALNDIAEMILMSMNLLAIO";
    static final String PASSWORD = "71nxShnqyN93Nn9aU11xqY22SkH89y2uhg7Y2Sq7ruU93ruyk 1q32gun8HS7N1Urq3UaxhHhyY99k2";

    /**
     * Every override is empty, so creating the context loads no sheets, services or settings.
     */
    static class Context extends BackendContext {
        public void initSheets() {}
        public String[] handleRequest(ParamMap p) { return new String[]{""}; }
        public void initServices() {}
        public void releaseServices() {}
        protected void setDefaultSettings() {}
        public void saveLocalData() {}
    }

    @Test
    public void defaultDatabaseAnswersNamedQueries() throws Exception {
        String[] dir = {Files.createTempDirectory("nesch-db").toString()};
        // The stamp is compared with the database's own; on a match the copied file is kept.
        JdbcDatabaseBackend.sourceStamp = "2016-12-16 09:03:16";
        JdbcDatabaseBackend first = AppHelper.openDatabase("NESCH", USER, PASSWORD, dir);
        // The marker row shows whether the file was replaced: had the reopen rebuilt it, the row
        // would be gone.
        assertTrue(first.execute("INSERT INTO config VALUES (?, ?)", new Object[]{"marker", "kept"}));
        first.conn.close();
        // Wrong credentials fail the stamp query: that must not rebuild the database either.
        assertNull(AppHelper.openDatabase("NESCH", USER, PASSWORD + "x", dir).conn);

        // A matching stamp keeps the copied file, so the marker survives the reopening.
        JdbcDatabaseBackend db = AppHelper.openDatabase("NESCH", USER, PASSWORD, dir);
        assertEquals("kept", db.query("SELECT value FROM config WHERE key = ?", new Object[]{"marker"})[0][0]);

        Context ctx = new Context();
        // The database is registered as local and selected, so NamedQueries runs against it.
        ctx.dataSources.namedSources.put("local", db);
        ctx.dataSources.selectSource("local");
        NamedQueries q = new NamedQueries(ctx);

        String[][] urea = q.queryDefaultAlternate("fertilizer_data", new Object[]{"Urea"});
        assertArrayEquals(new String[]{"Urea", "46.0", "0.0", "0.0", "50.0", "Inorganic"}, urea[0]);
        assertEquals(0, q.queryDefaultAlternate("fertilizer_data", new Object[]{"none"}).length);

        String[][] zh = q.queryDefaultAlternate("localization_double", new Object[]{"Chinese", "English"});
        assertEquals("提交", row(zh, "submit")[2]);
        // A key with no Chinese translation has null in the third column.
        assertArrayEquals(new String[]{"excel", "Excel", null}, row(zh, "excel"));
        assertNotNull(q.loadFile("NESCH.xls"));
        assertNull(q.loadFile("missing.xls"));

        // After the Chinese locale is deleted, submit has no translation and the row count matches
        // the English-only query.
        assertTrue(q.deleteLocale("Chinese"));
        zh = q.queryDefaultAlternate("localization_double", new Object[]{"Chinese", "English"});
        assertNull(row(zh, "submit")[2]);
        assertEquals(q.queryDefaultAlternate("localization_single", new Object[]{"English"}).length, zh.length);
        db.conn.close();
    }

    /**
     * A missing key throws AssertionError naming the key, which fails the test.
     */
    static String[] row(String[][] rows, String key) {
        for (String[] r : rows) if (r[0].equals(key)) return r;
        throw new AssertionError("no row " + key);
    }
}
