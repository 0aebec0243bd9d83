/*
 * JDBC implementation of DatabaseBackend. The constructor copies missing default database files
 * from the class path into dbDir and opens the connection held in conn. For the H2 driver with
 * sourceStamp set, it also compares the stamp in the config table and deletes and recopies the
 * files when they differ. Failures are caught and printed instead of thrown: execute returns
 * false, query and queryRows return an empty or error matrix, and these three record the message
 * in lastError. Parameters are bound by Java type, where "[null]" means SQL NULL and a null
 * element ends one batch entry.
 */
package obbemex.backend;

import obbemex.util.AppHelper;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class JdbcDatabaseBackend extends DatabaseBackend {
    private String driverClass;
    private String urlPrefix;
    private String urlSuffix;
    public String password;
    public String user;
    /**
     * File names relative to both dbDir and the class-path root. openConnection copies any missing
     * one in, and recreateDatabase deletes them.
     */
    public String[] dbFiles;
    /**
     * The connection that every query and update method uses. It is separate from the inherited
     * connection field, which only connect sets.
     */
    public Connection conn;
    /**
     * Static, so it must be assigned before construction; while it is null the stamp check is
     * skipped.
     */
    public static String sourceStamp = null;
    /**
     * Creates an instance of the database backend.
     *
     * @param driverClass - the jdbc driver class: e.g org.h2.Driver
     * @param urlPrefix   - url prefix, including the protocol and application name.e.g "jdbc:h2:"
     * @param dbName      - the database name including any leading paths as applicable.. e.g "testdatabase"
     * @param urlSuffix   - url OPTIONAL suffix INCLUDING the OPENING delimiter if any:e.g ";shutdown=true"
     * @param user        - the user name with which to open the database connection
     * @param password    - the password of the database connection
     * @param dbDir       - the directory holding the database files
     * @param defaultDbFiles - database files copied from the class path when missing
     */
    public JdbcDatabaseBackend(String driverClass, final String urlPrefix, final String dbName, final String urlSuffix, final String user, String password, String dbDir, String[] defaultDbFiles) {
        // The marker "[n/a]" is removed from every setting except dbDir, so a value of "[n/a]"
        // becomes empty. An empty driverClass makes openConnection skip loading a driver class.
        this.driverClass = driverClass.replace("[n/a]", "");
        this.urlPrefix = urlPrefix.replace("[n/a]", "");
        this.dbName = dbName.replace("[n/a]", "");
        this.urlSuffix = urlSuffix.replace("[n/a]", "");
        this.user = user.replace("[n/a]", "");
        this.password = password.replace("[n/a]", "");
        this.dbDir = dbDir;
        dbFiles = defaultDbFiles;
        // dbFiles must be assigned before this call, because openConnection walks it to copy
        // missing files.
        this.conn = openConnection(this.dbName);
        boolean isH2 = this.driverClass.equals("org.h2.Driver");
        try {
            if (isH2) {
                if (sourceStamp != null) {
                    // Without headers, a failed query returns an empty matrix and sets lastError. A
                    // failure (a locked file, wrong credentials, no config table) keeps the
                    // database; a missing stamp row or a different stamp triggers recreation.
                    String[][] result = query("select value from config where key = ?", new Object[]{"protectedDateStamp"});
                    if (result == null)
                        recreateDatabase();
                    else {
                        if (result.length == 0 && !"".equals(lastError))
                            System.err.println("unable to read database time stamp: " + lastError);
                        else if (result.length == 0)
                            recreateDatabase();
                        else if (!result[0][0].equals(sourceStamp))
                            recreateDatabase();
                        else
                            System.out.println("stamps are a match");
                    }
                } else {
                    System.out.println("source code is not time stamped");
                }
            }
        } catch (Exception ex) {
            System.err.println("unable to check database time stamp");
        }

    }

    /**
     * Binds params to 1-based positions by runtime type. A String "[null]" becomes SQL NULL. A
     * null element adds the values bound so far as one batch entry and restarts at position 1. An
     * element of any other type advances the position without binding it. Example: {"a", 1, null,
     * "b", 2, null} binds a and 1, adds an entry, then binds b and 2 and adds a second entry.
     */
    private static PreparedStatement prepare(Connection connection, String query, Object[] params) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        int count = 1;
        for (Object param : params) {
            if (param instanceof Integer) {
                preparedStatement.setInt(count, (int) param);
            } else if (param instanceof Float) {
                preparedStatement.setFloat(count, (float) param);
            } else if (param instanceof Double) {
                preparedStatement.setDouble(count, (double) param);
            } else if (param instanceof String) {
                if (param.equals("[null]"))
                    preparedStatement.setString(count, null);
                else
                    preparedStatement.setString(count, (String) param);
            } else if (param instanceof Boolean) {
                preparedStatement.setBoolean(count, (boolean) param);
            } else if (param == null) {
                // a null parameter closes the current batch entry
                preparedStatement.addBatch();
                count = 0;
            }
            count = count + 1;
        }
        return preparedStatement;
    }

    /**
     * Without params, a plain Statement runs the SQL. With params, the PreparedStatement runs
     * once, or through executeBatch when the SQL text contains a semicolon, so batch parameters
     * must end each entry with null. When generated keys are requested the statement stays open,
     * because closing it would close the key set; otherwise it is closed and null is returned.
     */
    private static ResultSet runStatement(boolean returnGeneratedKeys, String statement, final Object[] params, Connection conn) throws SQLException {
        ResultSet keys = null;
        if (params == null) {
            Statement st = conn.createStatement();
            st.execute(statement);
            if (returnGeneratedKeys)
                keys = st.getGeneratedKeys();
            else
                st.close();
        } else {
            if (debugMode)
                System.out.println("[executing SECURED sql command]" + statement);
            // get a prepared statement pointer and load  the parameters
            PreparedStatement ps = prepare(conn, statement, params);
            if (!statement.contains(";"))
                ps.execute();
            else
                ps.executeBatch();
            if (returnGeneratedKeys)
                keys = ps.getGeneratedKeys();
            else
                ps.close();
        }
        return keys;
    }

    private static void closeConnection(Connection conn) {
        // Measures the close time in microseconds. Errors, including a null connection, are
        // printed and not thrown.
        long timeMill = System.nanoTime();
        try {
            conn.close();
            if (debugMode) System.out.println("[database connection closed]");
        } catch (Exception e) {
            System.out.println("Error: " + e);
            e.printStackTrace();
        }
        System.out.println("connection killed in:" + ((System.nanoTime() - timeMill) / 1000));

    }

    /**
     * lastError is set only on failure and never cleared, so after a later success it may still
     * hold an older message. With headers, a failure returns {{message}, {"error"}}; without
     * headers, an empty matrix.
     */
    private String[][] selectRows(String select, boolean columnNames, final Object[] params) {
        String[][] result;
        try {
            if (debugMode) System.out.println("[database operation] - " + select);
            result = selectFrom(conn, select, columnNames, params);
            if (debugMode)
                System.out.println("[select operation] " + result.length + " results found, with columns");

        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
            if (columnNames)
                result = new String[][]{{lastError}, {"error"}};
            else
                result = new String[0][];

        }

        return result;
    }

    /**
     * Uses execute followed by getResultSet. SQL that yields no result set leaves rset null, and
     * the caller's catch handles the failure. Rows are copied out before the statement is closed,
     * because closing it also closes its result set.
     */
    private static String[][] selectFrom(Connection conn, String strSelect, boolean columnNames, final Object[] params) throws SQLException {
        ResultSet rset;
        if (params == null) {
            Statement stmt = conn.createStatement();
            stmt.execute(strSelect);
            rset = stmt.getResultSet();
        } else {
            PreparedStatement ps = prepare(conn, strSelect, params);
            ps.execute();
            rset = ps.getResultSet();
        }
        String[][] data = readRows(rset, columnNames);
        rset.getStatement().close();
        return data;
    }

    /**
     * Every value is read with getString, so numbers come back as strings and SQL NULL as null.
     * With columnNames, the labels are appended as the last row; if any label lookup throws, all
     * headers become "[unknown]". Example: two rows of three columns with headers give three rows,
     * the last one holding the labels.
     */
    private static String[][] readRows(ResultSet rset, boolean columnNames) throws SQLException {
        int columnCount;
        ArrayList<String[]> rows = new ArrayList<>();
        ResultSetMetaData rsmd = rset.getMetaData();
        columnCount = rsmd.getColumnCount();
        while (rset.next()) {
            String[] rowData = new String[columnCount];
            for (int i = 0; i < columnCount; i++)
                rowData[i] = rset.getString(i + 1);
            rows.add(rowData);
        }
        //if we need the column names, add them as the last row
        if (columnNames) {
            String[] columnHeaders = new String[columnCount];
            int i = 0;
            while (i < columnCount) {
                try {
                    columnHeaders[i] = rset.getMetaData().getColumnLabel(i + 1);
                } catch (Exception e) {
                    for (int j = 0; j < columnCount; j++)
                        columnHeaders[j] = "[unknown]";
                    break;
                }
                i++;
            }

            rows.add(columnHeaders);
        }
        return rows.toArray(new String[rows.size()][]);
    }

    /**
     * Turns the map values into an array in iteration order, then swaps the "tbl_columnheader" row
     * with the last row so that headers end up last, as in readRows. Rows are matched by array
     * identity. Example: values [h, r1, r2] become [r2, r1, h]; when that key is absent, map order
     * is kept.
     */
    private static String[][] moveHeaderLast(HashMap<String, String[]> data) {
        if (data.isEmpty()) return new String[0][];
        String[] header = data.get("tbl_columnheader");
        String[][] table = data.values().toArray(new String[data.size()][]);
        if (table[table.length - 1].equals(header))
            return table;
        String[] last = table[table.length - 1];
        for (int i = 0; i < table.length; i++)
            if (table[i].equals(header)) {
                table[i] = last;
                table[table.length - 1] = header;
                return table;
            }

        return table;
    }

    /**
     * Copies the class-path resource of the same name into dbDir only when the target file is
     * absent, so an existing file is never overwritten here. Failures are printed and the caller
     * still goes on to connect.
     */
    private void ensureDbFile(String dbFileName) {
        try {
            File dump = new File(dbDir + '/' + dbFileName);
            if (!dump.exists()) {
                System.out.println("creating database file");
                AppHelper.copyStreamToFile(DataSourceRegistry.class.getResourceAsStream('/' + dbFileName), dump);
            }

        } catch (Exception e) {
            System.err.println("unable to create database:" + dbFileName);
            System.err.println("error : " + e.getMessage());
            e.printStackTrace();
        }


    }

    private boolean batchUpdate(String[] queries, Object[][] params) {
        boolean executionSuccess = false;
        try {
            conn.setAutoCommit(false);
            if (debugMode) System.out.println("[database operation] - " + queries);
            for (int i = 0; i < queries.length; i++) {
                PreparedStatement preparedStatement = conn.prepareStatement(queries[i]);

            }
            conn.commit();
            executionSuccess = true;
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            System.out.println("Error: " + e);
            e.printStackTrace();
        }
        return executionSuccess;
    }

    /**
     * The URL is prefix, name and suffix joined, e.g. "jdbc:h2:", "data/db" and ";shutdown=true"
     * give "jdbc:h2:data/db;shutdown=true". On failure this prints and returns null, so conn may
     * be null and later calls then fail inside their own catch blocks.
     */
    private Connection openConnection(String dbName) {
        long timeMill = System.nanoTime();
        Connection connection = null;
        try {
            for (String defaultDbFile : dbFiles)
                ensureDbFile(defaultDbFile);
            if (!driverClass.equals(""))
                Class.forName(driverClass);
            connection = DriverManager.getConnection(urlPrefix + dbName + urlSuffix, user, password);
            if (debugMode) System.out.println("[database connection established]");
            System.out.println("connection openened in:" + ((System.nanoTime() - timeMill) / 1000));
        } catch (Exception e) {
            System.out.println("Error: " + e);
            e.printStackTrace();
        }
        return connection;
    }

    private boolean executeUpdate(String update, Object[] params) {
        // Returns true once runStatement completes. Update counts are not checked, so a statement
        // that matches no rows still counts as success.
        boolean updateSuccess = false;
        try {
            if (debugMode) System.out.println("[database operation] - " + update);
            runStatement(false, update, params, conn);
            updateSuccess = true;
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            System.out.println("Error: " + e);
            e.printStackTrace();
        }
        return updateSuccess;
    }

    private String[][] queryNoHeader(String query, Object[] params) {
        String[][] data;
        try {
            if (debugMode) System.out.println("[database operation] - " + query);
            // executeQuery, unlike the execute call in selectFrom, throws for SQL that returns no
            // result set; the catch then records lastError and returns an empty matrix.
            ResultSet rset = params == null ? conn.createStatement().executeQuery(query) : prepare(conn, query, params).executeQuery();
            data = readRows(rset, false);
            rset.getStatement().close();
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            System.out.println("Error: " + e);
            e.printStackTrace();
            data = new String[0][];
        }
        return data;
    }

    @Override
    public InputStream loadFile(String filename) {
        // Returns a stream over the blob in the first files row whose key equals filename, or null
        // when no row matches or anything throws.
        InputStream is = null;
        try {
            PreparedStatement ps = prepare(conn, "select file from files where key = ?", new Object[]{filename});
            ps.execute();
            ResultSet rset = ps.getResultSet();
            if (rset.next()) {
                System.out.println("DB file matched");
                is = rset.getBlob(1).getBinaryStream();
            } else
                System.out.println("DB file not matched");
            ps.close();
        } catch (Exception ex) {
            System.out.println("DB file error" + ex.getMessage());
        }
        return is;
    }

    @Override
    public void connect() {
        // Sets the inherited connection field. Query methods use conn, which is opened in the
        // constructor and by recreateDatabase, closed by disconnect and opened again here.
        this.connection = openConnection(dbName);
        // conn is reopened only after disconnect has cleared it, while connection is replaced on
        // every call.
        if (conn == null)
            conn = openConnection(dbName);
    }

    @Override
    public boolean execute(String query, Object[] params) {
        return executeUpdate(query, params);
    }

    @Override
    public boolean executeBatch(String[] queries, Object[][] params) {
        return true;
    }

    @Override
    public String[][] query(String select, Object[] params,boolean...columnNames) {
        // Only a single flag is read; none, or two or more, means no header row, so query(s, p,
        // true, true) returns rows only.
        return selectRows(select, columnNames.length == 1 ? columnNames[0] : false, params);
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            closeConnection(connection);
            connection = null;
        }
        if (conn != null) {
            closeConnection(conn);
            conn = null;
        }
    }

    @Override
    public String[][] queryRows(String query, Object[] params) {
        return queryNoHeader(query, params);
    }

    @Override
    public LinkedHashMap<String, String[][]> getSchema() {
        LinkedHashMap<String, String[][]> result = new LinkedHashMap<>();
        try {
            DatabaseMetaData md = conn.getMetaData();
            ResultSet rs = md.getTables(null, "PUBLIC", "%", null);
            while (rs.next()) {
                String tblname = rs.getString(3);
                ResultSet columns = md.getColumns(null, "PUBLIC", tblname, null);
                ArrayList<String[]> tbl = new ArrayList<>();
                while (columns.next()) {
                    tbl.add(new String[]{columns.getString(4), columns.getString(6)});
                }
                columns.close();
                result.put(tblname, tbl.toArray(new String[tbl.size()][]));
            }
            rs.close();
        } catch (Exception e) {
            System.out.println("an error has occured " + e.getLocalizedMessage());
            e.printStackTrace();

        }
        return result;
    }

    /**
     * Closes conn and deletes from dbDir each default file that also exists on the class path. It
     * then opens a new connection, which copies those files back. A file not on the class path is
     * left in place, and if a deletion fails, ensureDbFile finds the old file and keeps it.
     */
    public void recreateDatabase() {
        System.out.println("[delete OP] source code stamp:" + sourceStamp);
        closeConnection(conn);
        for (String dbf : dbFiles)
            if (DataSourceRegistry.class.getResource('/' + dbf) != null)
                System.out.println("deleting:[" + dbDir + '/' + dbf + ']' + '\n' + "success deletion:" + (new File(dbDir + '/' + dbf).delete()));
            else
                System.out.println("dbfile not found in class path, deletion cannot proceed:[" + dbf + ']');
        System.out.println("[delete OP] creating new connectionto new database file:" + sourceStamp);
        conn = openConnection(dbName);
    }

    public void compact() {
        // Runs SHUTDOWN COMPACT ten times and reopens conn after each round, because that H2
        // command closes the database. The result of each round is only printed.
        System.out.println("start ten fold compress:");
        for (int i = 0; i < 10; i++) {
            System.out.println("compress[" + i + "] >>> " + (execute("SHUTDOWN COMPACT", null)));
            conn = openConnection(dbName);
        }
    }


}
