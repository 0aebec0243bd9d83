// Stand-in for the data analytics server (path /dssAnalytics), which cannot be had here: a small
// working server on localhost that keeps what it is sent in its own in-memory H2 database.
package obbemex.stub;

import fi.iki.elonen.NanoHTTPD;
import obbemex.backend.JdbcDatabaseBackend;
import obbemex.util.CsvTables;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the POST requests of AppHelper: form parameters {@code p}, in order, the first one
 * the verb. Verbs: {@code STATUS} -> ONLINE; {@code DATA_AN dssId payload} stores the payload's
 * tables (CsvTables format; columns col_1, col_2, ...) -> true/false; {@code CQRY sql [params]}
 * -> CSV rows; {@code CQRYWH sql} -> CSV rows, header row last; {@code ICANHSMTDTA} -> the schema
 * as tbl_header tables of (column, type) rows; {@code QRY key} -> the stored query of
 * PREP_STMNTS as sections header (key, visualizer, dss, title) and result (rows, header row
 * last); {@code CMD sql [params]} -> true/false. Tables NE_LIST (DSS names) and PREP_STMNTS are
 * seeded.
 */
public class AnalyticsServerStub extends NanoHTTPD {

    private static int instances = 0;
    public final JdbcDatabaseBackend db;

    public AnalyticsServerStub(int port) {
        super("localhost", port);
        // No driver class: H2 registers itself, and the local database's stamp check stays out of
        // this database.
        db = new JdbcDatabaseBackend("[n/a]", "jdbc:h2:", "mem:dssAnalytics" + (++instances), ";DATABASE_TO_UPPER=FALSE", "sa", "", null, new String[0]);
        db.execute("CREATE TABLE NE_LIST(name VARCHAR PRIMARY KEY)", null);
        db.execute("INSERT INTO NE_LIST VALUES('NESCH')", null);
        db.execute("CREATE TABLE NESCH_settings(col_1 VARCHAR, col_2 VARCHAR, col_3 VARCHAR, col_4 VARCHAR)", null);
        db.execute("CREATE TABLE PREP_STMNTS(dss VARCHAR, key VARCHAR PRIMARY KEY, qry VARCHAR, vis VARCHAR, title VARCHAR)", null);
        db.execute("INSERT INTO PREP_STMNTS VALUES(?,?,?,?,?);", new Object[]{
            "NESCH", "sessions per region", "SELECT col_2 AS region, COUNT(*) AS sessions FROM NESCH_settings GROUP BY col_2 ORDER BY col_2", "pie chart", "Sessions per region", null,
            "NESCH", "sessions per growing season", "SELECT col_4 AS season, COUNT(*) AS sessions FROM NESCH_settings GROUP BY col_4 ORDER BY col_4", "bar graph", "Sessions per growing season", null});
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9300;
        new AnalyticsServerStub(port).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("analytics server stand-in at http://localhost:" + port + "/dssAnalytics");
    }

    /**
     * Starts a stand-in on a daemon thread (for tests); stop() ends it.
     */
    public static AnalyticsServerStub launch(int port) throws IOException {
        AnalyticsServerStub stub = new AnalyticsServerStub(port);
        stub.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return stub;
    }

    @Override
    public void stop() {
        super.stop();
        try {
            db.conn.close();
        } catch (SQLException e) {
            System.out.println("analytics stand-in: " + e.getMessage());
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getUri().startsWith("/dssAnalytics")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        try {
            if (Method.POST.equals(session.getMethod())) {
                session.parseBody(new HashMap<String, String>());
            }
            List<String> p = session.getParameters().get("p");
            String answer = answer(p == null ? new String[]{""} : p.toArray(new String[p.size()]));
            return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=UTF-8", answer);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    synchronized String answer(String[] p) throws SQLException {
        String verb = p[0];
        Object[] params = p.length > 2 ? Arrays.copyOfRange(p, 2, p.length, Object[].class) : null;
        System.out.println("[analytics stand-in] " + verb);
        if (verb.equals("STATUS")) {
            return "ONLINE";
        } else if (verb.equals("DATA_AN")) {
            return store(p[1], p[2]) + "";
        } else if (verb.equals("CQRY")) {
            return CsvTables.toCsv(db.query(p[1], params));
        } else if (verb.equals("CQRYWH")) {
            return CsvTables.toCsv(db.query(p[1], null, true));
        } else if (verb.equals("ICANHSMTDTA")) {
            return CsvTables.toCsv(db.getSchema());
        } else if (verb.equals("QRY")) {
            LinkedHashMap<String, String[][]> sections = new LinkedHashMap<String, String[][]>();
            String[][] stmt = db.query("SELECT key, vis, dss, title, qry FROM PREP_STMNTS WHERE key=?", new Object[]{p[1]});
            if (stmt.length == 0) {
                sections.put("header", new String[][]{{p[1], "raw data", "", p[1]}});
                sections.put("result", new String[][]{{"no stored query named " + p[1]}, {"error"}});
            } else {
                sections.put("header", new String[][]{Arrays.copyOf(stmt[0], 4)});
                sections.put("result", db.query(stmt[0][4], null, true));
            }
            return CsvTables.toCsv(sections);
        } else if (verb.equals("CMD")) {
            return db.execute(p[1], params) + "";
        }
        return "false";
    }

    /**
     * Stores every table of a dump in a table of the same name, made or widened as needed, in one
     * transaction.
     */
    private boolean store(String dss, String payload) throws SQLException {
        LinkedHashMap<String, String[][]> tables;
        try {
            tables = CsvTables.parseTables(payload);
        } catch (RuntimeException e) {
            return false;
        }

        boolean ok = db.execute("MERGE INTO NE_LIST(name) KEY(name) VALUES(?)", new Object[]{dss});
        for (Map.Entry<String, String[][]> table : tables.entrySet()) {
            String name = table.getKey().replace("\"", "\"\"");
            ok &= db.execute("CREATE TABLE IF NOT EXISTS \"" + name + "\"(col_1 VARCHAR)", null);
            for (int c = 2; c <= width(table.getValue()); c++) {
                ok &= db.execute("ALTER TABLE \"" + name + "\" ADD COLUMN IF NOT EXISTS col_" + c + " VARCHAR", null);
            }
        }

        db.conn.setAutoCommit(false);
        for (Map.Entry<String, String[][]> table : tables.entrySet()) {
            String[] columns = new String[width(table.getValue())];
            for (int c = 0; c < columns.length; c++) {
                columns[c] = "col_" + (c + 1);
            }
            Object[] values = new Object[table.getValue().length * (columns.length + 1)];
            int i = 0;
            for (String[] row : table.getValue()) {
                for (int c = 0; c < columns.length; c++) {
                    values[i++] = c < row.length ? row[c] : "[null]";
                }
                values[i++] = null;
            }
            if (values.length != 0) {
                String insert = CsvTables.buildSqlStatements(new String[]{"INSERT"}, table.getKey().replace("\"", "\"\""), columns)[0];
                ok &= db.execute(insert + ";", values);
            }
        }
        if (ok) {
            db.conn.commit();
        } else {
            db.conn.rollback();
        }
        db.conn.setAutoCommit(true);
        return ok;
    }

    private static int width(String[][] rows) {
        int width = 1;
        for (String[] row : rows) {
            width = Math.max(width, row.length);
        }
        return width;
    }
}
