package obbemex.backend;

import java.io.InputStream;
import java.sql.Connection;
import java.util.LinkedHashMap;

/**
 * Storage contract. Failures are reported through return values and lastError rather than thrown
 * exceptions.
 */
public abstract class DatabaseBackend {


    /**
     * Static, so one switch controls logging for every backend instance.
     */
    public static boolean debugMode = false;
    public String dbDir;
    public String dbName;
    public Connection connection = null;
    /**
     * Holds the message of the most recent failed operation.
     */
    public String lastError = "";


    public abstract InputStream loadFile(String filename);


    public abstract void connect();

    /**
     * execute a database / SQL query.
     *
     * @param query  - the sql / database query
     * @param params - the set of parameters of the sql / database query
     * @return success of operation - true means no errors were reported.
     */
    public abstract boolean execute(String query, Object[] params);


    /**
     * execute a batch database / SQL query.
     *
     * @param queries  - the sql / database queries.
     * @param params - array of the set of parameters of the sql / database query
     * @return success of operation - true means no errors were reported.
     */
    public abstract boolean executeBatch(String[] queries, Object[][] params);

    /**
     * selectRows from database.
     *
     * @param select - the sql / database query
     * @param params - the set of parameters of the sql / database query
     * @param headers - Optional. If a value is passed, The last row of the result set is the table column names.
     * @return - the populated table as a 2d string array, where Element 00 is the top left corner in the result table.
     * In case of an error with column names requested, the result matrix is a 2X1 matrix. the first row contains the exception message,
     * while the second contains the string "error". Otherwise an error gives an empty matrix.
     */
    public abstract String[][] query(String select, Object[] params, boolean...headers);


    public abstract void disconnect();

    /**
     * queryRows from database. Only the rows of the resultset is returned.
     *
     * @param query  - the sql / database query
     * @param params - the set of parameters of the sql / database query
     * @return - the populated table as a 2d string array, where Element 00 is the top left corner in the result table.
     * In case of an error, the result is an empty matrix.
     */
    public abstract String[][] queryRows(String query, Object[] params);

    /**
     * Get current database schema.
     *
     * @return - schema information as a LinkedHashMap. Key is the name of the tables whereas the value is a 2D array.
     * Each row of the 2D array contains the name of a column followed by its type.
     */
    public abstract LinkedHashMap<String, String[][]> getSchema();

}
