/*
 * Drives a JavaFX data analytics viewer that runs text typed into the SQL pane against one of two
 * targets and shows the answer in a result table, a table/column tree and charts. The first entry
 * of the database combo means the remote analytics server, reached through callServer. Every other
 * entry is a named local source in the DataSourceRegistry. btnSQLgo dispatches on the pane text,
 * covering plain SQL, SELECT/SHOW queries and several I_CAN_HAS_* commands, and fillTable is the
 * common exit that also records the rows shown in tbl_result. initialize must run first: it sets
 * the backend and serverStatus, fills the combos, wires the menu handlers and then calls
 * btnRefreshDBTables. btnRefreshDBTables runs the metadata command through btnSQLgo before it
 * reads tableMetadata. The chart side (vdssChanged, vqryChanged, vvisualizerChanged) shares
 * headerRows, resultHeaders and resultRows.
 */
package obbemex.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import obbemex.backend.DataSourceRegistry;
import obbemex.backend.JdbcDatabaseBackend;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import util.DRYcode;

/**
 * FXML controller; the FXML fields below are injected by FXMLLoader before initialize is called,
 * so none of them can be used in field initialisers.
 */
public class DataAnalyticsController implements Initializable {

    /**
     * Shared by all instances; chooses between AppHelper.sendEncrypted and AppHelper.sendPlain in
     * callServer.
     */
    public static boolean encrypted = false;
    /**
     * serverStatus is set by initialize from checkServerStatus and forced to "OFFLINE" by
     * callServer when a reply is null. The code compares it against "ONLINE", "OFFLINE" and
     * "MAINTENANCE". serverUrl is the single endpoint every server call and the status check use.
     */
    public static String serverStatus = "", serverUrl = "http://analytics-server.example/dssAnalytics/x";
    @FXML
    Button btn_csvExport, btn_go, btn_halp, btn_ques_question;
    /**
     * Raw ComboBoxes; cmb_db_name index 0 is always the server entry added by populateDatabases,
     * and several methods test getSelectedIndex() == 0 to pick server versus local behaviour.
     */
    @FXML
    ComboBox cmb_db_name, cmb_db_table, cmb_vdss, cmb_vqry, cmb_vvisualizer;
    @FXML
    ContextMenu cntxt_q;
    /**
     * Assigned in initialize, either the debug registry or AppHelper's default one; holds
     * namedSources and the currently active source used by the local branches.
     */
    DataSourceRegistry backend;
    @FXML
    Menu menu_IMPORT;
    @FXML
    Tab tbAdmin;
    @FXML
    TableView tbl_result;
    @FXML
    TabPane tbmain;
    @FXML
    TreeView treeDBView;
    @FXML
    TextField txt_replace, txt_replacer;
    @FXML
    TextArea txt_sql;
    @FXML
    VBox vbxvisualizer;

    /**
     * Table name to column rows, where row[0] is the column name and row[1] is shown in
     * parentheses in the tree; filled only by the I_CAN_HAS_METADATA branch of btnSQLgo and read
     * by getSelectedTableNames and btnRefreshDBTables.
     */
    HashMap<String, String[][]> tableMetadata = null;
    /**
     * Stays null unless initialize read the "/flavor" resource; when set, runStatement refuses
     * every statement and the server combos are locked to that entry.
     */
    String flavor = null;
    /**
     * The "header" table of the last QRY reply; row 0 column 1 names the visualizer to select and
     * row 0 column 3 becomes the chart title.
     */
    String[][] headerRows = null;
    /**
     * Column names split off the QRY result; index 0 labels the category axis and index 1 the
     * value axis.
     */
    String[] resultHeaders = null;
    /**
     * Data rows of the chart query, read as label in column 0 and number in column 1; vqryChanged
     * resets it to null before asking the server, so a missing reply shows "no data recieved".
     */
    String[][] resultRows = null;
    String[] resourceKeys = {
        "EULA",
        "welcome_header",
        "welcome_obj",
        "currentNM_lblLocHeaderwNMFarmer",
        "currentNM_YieldAtMC",
        "NMq1",
        "NMq2",
        "NoBagOrg"
    };
    /**
     * Headers last passed to fillTable with rows; btn_replaceCrapData reuses them when it redraws
     * the edited rows.
     */
    String[] columnNames = null;
    /**
     * Rows currently displayed in tbl_result; fillTable overwrites it whenever tbl_result is the
     * target, and insertBatch and btn_replaceCrapData read or change it in place.
     */
    String[][] queryResult = null;
    String[] cachedNames = null;

    Menu h2Menu = new Menu("H2 exclusive");
    MenuItem showColumnsItem = new MenuItem("SHOW COLUMNS");

    Menu h2TablesMenu = new Menu("H2 exclusive");
    /**
     * Context-menu items whose actions are attached in initialize; only refresh, create and drop
     * are placed into tableContextMenu below, while the show items go into the two submenus.
     */
    MenuItem showTablesItem = new MenuItem("SHOW TABLES"),
            refreshTablesItem = new MenuItem("refresh table list"),
            createTableItem = new MenuItem("CREATE TABLE"),
            dropTableItem = new MenuItem("DROP TABLE"),
            selectItem = new MenuItem("SELECT"),
            selectDefaultItem = new MenuItem("SELECT (default only)"),
            updateItem = new MenuItem("UPDATE"),
            insertItem = new MenuItem("INSERT"),
            deleteItem = new MenuItem("DELETE"),
            createTableCommandItem = new MenuItem("CREATE TABLE");
    Menu dropTableMenu = new Menu("DROP TABLE");
    /**
     * Attached to the tree only when the selected source is reachable; its onShowing handler is
     * set in initialize.
     */
    ContextMenu tableContextMenu = new ContextMenu(refreshTablesItem, createTableItem, dropTableItem);

    /**
     * Copies the displayed rows into another table: every cell of queryResult goes into one flat
     * parameter list, followed by a null after each row. For 2 rows of 3 cells that list holds 8
     * entries. The list is then sent with cmd to the source registered under tableName. Nothing
     * happens when no rows are shown.
     */
    void insertBatch(String tableName, String tableNameFrom, String cmd) {
        if (queryResult != null && queryResult.length != 0) {
            String s = "";
            ArrayList params = new ArrayList();
            for (String[] result : queryResult) {
                for (String value : result) {
                    params.add(value);
                }

                params.add(null);
            }

            // An even number of lines in the SQL pane is read as pairs of key column name and key
            // column index. For example, "locale\n0\nkey\n1" (the text btn_icnimport puts there)
            // gives pkCol {"locale","key"} and pkInd {0,1}. One line, including an empty pane, is
            // odd and skips the delete step.
            if (txt_sql.getText().split("\n").length % 2 == 0) {
                //means it was designed to contain primary key name & index lines
                String[] pk = txt_sql.getText().split("\n");
                String[] pkCol = new String[pk.length / 2];
                int[] pkInd = new int[pk.length / 2];

                for (int c = 0; c < pkCol.length; c++) {
                    pkCol[c] = pk[c * 2];
                    // Integer.parseInt throws NumberFormatException when an index line is not a
                    // whole number, and nothing here catches it, so the insert is never reached in
                    // that case.
                    pkInd[c] = Integer.parseInt(pk[(c * 2) + 1]);
                }

                ArrayList delP = new ArrayList();
                // Delete parameters are the key cells of each row picked by pkInd, again closed by
                // a null per row; an index beyond a row's length throws
                // ArrayIndexOutOfBoundsException.
                for (String[] result : queryResult) {
                    for (int p : pkInd) {
                        delP.add(result[p]);
                    }
                    delP.add(null);
                }

                // The DELETE is built on tableNameFrom but executed against tableName's source,
                // ahead of the insert, so rows sharing those key values are removed before the new
                // copies are added.
                String delCmd = CsvTables.buildSqlStatements(new String[]{"DELETE"}, tableNameFrom, pkCol)[0];
                boolean valid = backend.namedSources.get(tableName).execute(delCmd + ";", delP.toArray(new Object[delP.size()]));
                s += "DELETE batch initiated : " + delCmd + "\n"
                        + "for overwriting purposes in [" + tableName + "]\n"
                        + "operation succes status : " + valid + " " + (!valid ? backend.namedSources.get(tableName).lastError : "") + "\n";
            }

            // The insert runs whatever the delete returned; both outcomes, with lastError when
            // false, are collected in s.
            boolean valid = backend.namedSources.get(tableName).execute(cmd + ";", params.toArray(new Object[params.size()]));
            s += "INSERT batch initiated : " + cmd + "\n"
                    + "transfer data from [" + cmb_db_name.getSelectionModel().getSelectedItem().toString() + "] to [" + tableName + "] \n"
                    + "operation succes status : " + valid + " " + (!valid ? backend.namedSources.get(tableName).lastError : "");

            // The report replaces the whole SQL pane, including any key lines that were typed
            // there.
            txt_sql.setText(s);
        }
    }

    /**
     * Runs a non-query statement. When def is true (server entry), an empty params goes through
     * AppHelper.runRemoteCommand with a null first element, and otherwise params[0] is sent as the
     * argument list of callServer. When def is false, the active local backend executes qry,
     * binding params[0] if given. Any non-null flavor skips all of this. btnSQLgo passes a
     * zero-length String[][], so params.length is 0 for plain statements.
     */
    private void runStatement(boolean def, String qry, String[]... params) {
        String s = "";
        if (flavor == null) {
            if (def) {
                if (params.length == 0) {
                    s += AppHelper.runRemoteCommand(new String[]{null, qry});
                } else {
                    s += callServer(params[0]);
                }
            } else {
                s += (params.length == 0 ? backend.execute(qry) : backend.execute(qry, params[0])) + "";
            }
        } else {
            s += "false (you have READ ONLY access)";
        }

        // The outcome is shown as a single cell; only for a local run that returned exactly
        // "false" is the active source's lastError appended, e.g. "false <error text>".
        fillTable(tbl_result, new String[][]{{"operation success status : " + ((!def && s.equals("false") ? s + " " + backend.activeDb.lastError : s))}}, new String[][]{{"operation status"}});
    }

    /**
     * Loads the viewer layout from the classpath; any failure is printed and null is returned, so
     * callers must check for null before adding the VBox to a scene.
     */
    public static VBox loadView() {
        VBox vbx;

        try {
            FXMLLoader l = new FXMLLoader();
            l.setLocation(DataAnalyticsController.class.getResource("/obbemex/util/DataAnalytics.fxml"));
            vbx = (VBox) l.load();
        } catch (Exception ex) {
            System.out.println("error" + ex.getMessage() + " " + ex.getLocalizedMessage());
            ex.printStackTrace();
            vbx = null;
        }

        return vbx;
    }

    /**
     * Replaces the whole system clipboard with the given text; used when a tree item is
     * double-clicked.
     */
    public static void copyToClipboard(String string) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(string);
        clipboard.setContent(content);
    }

    /**
     * Returns "" rather than null when the clipboard holds no plain text.
     */
    public static String getClipboardText() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        String s = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
        return (s == null ? "" : s);
    }

    /**
     * With the server entry selected and a filter other than "show all", keeps only the metadata
     * table names that start with the filter text. For example, a filter of "NEWSA" keeps
     * "NEWSA_main" and "NEWSA_SSNM_manure". Otherwise every key is returned. tableMetadata must
     * already be filled, or this throws NullPointerException.
     */
    private String[] getSelectedTableNames() {
        String[] names;
        if (cmb_db_name.getSelectionModel().getSelectedIndex() == 0
                && !cmb_db_table.getSelectionModel().getSelectedItem().toString().equals("show all")) {
            ArrayList matching = new ArrayList();
            for (String s : tableMetadata.keySet()) {
                if (s.startsWith(cmb_db_table.getSelectionModel().getSelectedItem().toString())) {
                    matching.add(s);
                }
            }
            names = (String[]) matching.toArray(new String[matching.size()]);
        } else {
            names = tableMetadata.keySet().toArray(new String[tableMetadata.keySet().size()]);
        }

        return names;
    }

    /**
     * Callers parse the returned text as CSV, so when the transport returns null the method marks
     * the server OFFLINE and hands back a readable message instead of null.
     */
    public String callServer(String... qry) {
        String s;
        if (encrypted) {
            s = AppHelper.sendEncrypted(serverUrl, qry);
        } else {
            s = AppHelper.sendPlain(serverUrl, qry);
        }

        if (s == null) {
            serverStatus = "OFFLINE";
            s = "data analytics server is OFFLINE";
        }

        return s;
    }

    /**
     * Rebuilds the database list with the server label fixed at index 0 followed by every registry
     * name, then selects the server entry.
     */
    public void populateDatabases() {
        cmb_db_name.getItems().setAll("Data Analytics DataBase");
        cmb_db_name.getItems().addAll(backend.namedSources.keySet());
        cmb_db_name.getSelectionModel().selectFirst();
    }

    /**
     * Replaces whatever chart or table is in the visualizer box with one label.
     */
    public void showMessage(String msg) {
        vbxvisualizer.getChildren().clear();
        vbxvisualizer.getChildren().add(new Label(msg));
    }

    /**
     * Shows rows in any TableView: one editable column per cell of the first row, each with a cell
     * value factory bound to that column index and an edit handler holding the same results array.
     * The cast means callers targeting tbl_result must pass a String[][]. With an empty array, the
     * columns are cleared and queryResult becomes empty, but the items are left unchanged and
     * columnNames is not updated.
     */
    public void fillTable(TableView tb, Object[][] results, String[]... tableHeaders) {
        tb.getColumns().clear();
        tb.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tb.getSelectionModel().setCellSelectionEnabled(true);

        if (tb.equals(tbl_result)) {
            this.queryResult = (String[][]) results;
        }

        //also sets header names
        if (results.length != 0) {
            ObservableList rows = FXCollections.observableArrayList();
            rows.addAll(results);

            TableColumn column;
            for (int j = 0; j < results[0].length; j++) {
                TableCellFactory cellFactory = new TableCellFactory(this);
                column = new TableColumn("");
                column.setEditable(true);
                column.setCellFactory(cellFactory);
                column.setCellValueFactory(new CellValueFactory(this, j));
                column.setOnEditCommit(new TableEditHandler(this, tb, results));
                tb.getColumns().add(column);
            }

            tb.setItems(rows);

            // Header names are applied by position from the first header array; a header array
            // longer than the first row throws IndexOutOfBoundsException, while a shorter one
            // leaves the remaining columns with empty titles.
            if (tableHeaders.length != 0) {
                this.columnNames = tableHeaders[0];
                for (int i = 0; i < tableHeaders[0].length; i++) {
                    ((TableColumn) tb.getColumns().get(i)).setText(tableHeaders[0][i]);
                }
            }

            tb.setEditable(true);
        }

    }

    /**
     * Builds tree nodes in one of two modes. Given table names, it makes one node per name. Given
     * null names, it makes one node per column row, whose value is a CellBinding labelled "name
     * (second field)" with the bare name as its second argument. For example, {"entryNo","BIGINT"}
     * gives the label "entryNo (BIGINT)". The array length comes from whichever input is used.
     */
    public TreeItem[] buildTreeItems(String[] tableNames, String[][] cols) {
        TreeItem[] ti = new TreeItem[tableNames == null ? cols.length : tableNames.length];
        for (int i = 0; i < ti.length; i++) {
            Object s;

            if (tableNames == null) {
                s = new CellBinding(cols[i][0] + " (" + cols[i][1] + ")", cols[i][0]);
            } else {
                s = tableNames[i];
            }

            ti[i] = new TreeItem(s);
        }

        return ti;
    }

    @FXML
    public void btnClear() {
        txt_sql.setText("");
    }

    /**
     * Reloads the tree and the import menu for the selected database. The table filter combo is
     * shown only for the server entry. A local source is always loaded; the server is loaded only
     * while serverStatus is "ONLINE". The SQL pane is left holding "I_CAN_HAS_METADATA"
     * afterwards.
     */
    @FXML
    public void btnRefreshDBTables() {
        boolean dbLoc = cmb_db_name.getSelectionModel().getSelectedIndex() == 0;
        cmb_db_table.setVisible(dbLoc);
        cmb_db_table.setManaged(dbLoc);
        if (!dbLoc || serverStatus.equals("ONLINE")) {
            treeDBView.setContextMenu(tableContextMenu);
            backend.selectSource(cmb_db_name.getSelectionModel().getSelectedItem().toString());
            txt_sql.setText("I_CAN_HAS_METADATA");
            // Must run before getSelectedTableNames: the metadata branch of btnSQLgo is what fills
            // tableMetadata for the source just selected.
            btnSQLgo();

            String[] tableNames = getSelectedTableNames();
            // Sorting happens before the children are added, and the loop below relies on child i
            // and tableNames[i] naming the same table when it attaches column nodes.
            Arrays.sort(tableNames);
            TreeItem root = new TreeItem(cmb_db_name.getSelectionModel().getSelectedItem().toString());
            root.getChildren().addAll(buildTreeItems(tableNames, (String[][]) null));
            treeDBView.setRoot(root);
            root.setExpanded(true);
            for (int i = 0; i < tableNames.length; i++) {
                ((TreeItem) root.getChildren().get(i)).getChildren().addAll(buildTreeItems(null, tableMetadata.get(tableNames[i])));
            }

            //update menu database too
            Menu dbMenu;
            MenuItem tableItem;
            MenuItem listHeader = new CustomMenuItem(new Label("database list"));
            menu_IMPORT.getItems().setAll(listHeader, new SeparatorMenuItem());
            // Builds one submenu per registered source, listing each of its tables with a
            // ready-made INSERT over all its columns, taken in schema order. Choosing a table
            // hands the source name, table and statement to RunQueryHandler.
            for (String string : backend.namedSources.keySet()) {
                CustomMenuItem tableListHeader = new CustomMenuItem(new Label("table list"));
                dbMenu = new Menu(string);
                dbMenu.getItems().setAll(tableListHeader, new SeparatorMenuItem());

                HashMap<String, String[][]> sch = backend.namedSources.get(string).getSchema();
                String insCmd;
                String[] cols;
                for (String tb : sch.keySet()) {
                    tableItem = new MenuItem(tb);
                    cols = new String[sch.get(tb).length];
                    for (int i = 0; i < cols.length; i++) {
                        cols[i] = sch.get(tb)[i][0];
                    }

                    insCmd = CsvTables.buildSqlStatements(new String[]{"INSERT"}, tb, cols)[0];
                    tableItem.setOnAction(new RunQueryHandler(this, string, tb, insCmd));
                    dbMenu.getItems().add(tableItem);
                }

                menu_IMPORT.getItems().add(dbMenu);
            }
        } else {
            // Server entry while not ONLINE: a placeholder root replaces the tree and the table
            // context menu is removed.
            treeDBView.setRoot(new TreeItem("[OFFLINE]"));
            treeDBView.setContextMenu(null);
        }
    }

    /**
     * Dispatches on a case-insensitive prefix of the SQL pane. SELECT and SHOW run as queries. The
     * I_CAN_HAS_* words are built-in commands. Anything else goes to runStatement. Because
     * startsWith is used, "select" in lower case still runs as a query, and text with a leading
     * space falls through to runStatement.
     */
    @FXML
    public void btnSQLgo() {
        boolean dbLoc = cmb_db_name.getSelectionModel().getSelectedIndex() == 0;

        if (txt_sql.getText().toUpperCase().startsWith("SELECT") || txt_sql.getText().toUpperCase().startsWith("SHOW")) {
            // Server queries are sent as "CQRYWH" with the text and the reply is parsed as CSV;
            // local ones go through queryWithFlag. In both cases splitLastRow yields the column
            // names (split[0]) and the data rows (split[1]).
            queryResult = dbLoc ? CsvTables.parseCsv(callServer("CQRYWH", txt_sql.getText())) : backend.queryWithFlag(txt_sql.getText(), true);
            Object[] split = CsvTables.splitLastRow(queryResult);
            this.columnNames = (String[]) split[0];
            queryResult = (String[][]) split[1];
            fillTable(tbl_result, queryResult, this.columnNames);
        } else if (txt_sql.getText().toUpperCase().startsWith("I_CAN_HAS_METADATA")) {
            // Only this branch assigns tableMetadata: parsed server tables for the server entry,
            // the active source's schema otherwise.
            tableMetadata = dbLoc ? CsvTables.parseTables(callServer("ICANHSMTDTA")) : backend.activeDb.getSchema();
        } else if (txt_sql.getText().toUpperCase().startsWith("I_CAN_HAS_NEW_DB")) {
            String[] newDb = txt_sql.getText().split("\n");
            if (newDb.length == 8) {
                backend.namedSources.put(newDb[1], new JdbcDatabaseBackend(newDb[2], newDb[3], newDb[4], newDb[5], newDb[6], newDb[7], null, new String[0]));
                populateDatabases();
                cmb_db_name.getSelectionModel().select(newDb[1]);
            } else {
                // Any other line count, including the bare command word set by btn_icndb, shows
                // the instructions in the first cell and sample command texts in the following
                // cells, all under one header.
                fillTable(
                        tbl_result,
                        new String[][]{{"------------------------------------------------------------------------------\n"
                            + ">>> I_CAN_HAS_NEW_DB\n"
                            + "------------------------------------------------------------------------------\n"
                            + "this super special command lets user add another database connection,\n8 lines of separate database descriptors must be written first\n\n"
                            + "line 1 - "
                            + "I_CAN_HAS_NEW_DB command\n"
                            + "line 2 - Any unique name you can think of\n"
                            + "line 3 - DBMS driver name\n"
                            + "line 4 - start of connection string \n"
                            + "line 5 - middle part of connection string (database location usually)\n"
                            + "line 6 - end of connection string (connection configurations)\n"
                            + "line 7 - database username\n"
                            + "line 8 - database password\n"
                            + "Sample on cell bellow, [double click] the said cell to auto-copy to clipboard\n"
                            + "------------------------------------------------------------------------------"}, {"I_CAN_HAS_NEW_DB\n"
                            + "Nutrient Expert Wheat Soth Asia\n"
                            + "org.h2.Driver\n"
                            + "jdbc:h2:\n"
                            + "file:..\\dssWheatIndia\\protected\\data\\dss\n"
                            + ";AUTO_SERVER=TRUE;DATABASE_TO_UPPER=FALSE;MODE=MSSQLServer;CIPHER=AES;\n"
                            + "DB_USER\n"
                            + "FILE_PASSWORD USER_PASSWORD"}, {"I_CAN_HAS_NEW_DB\n"
                            + "Nutrient Expert Maize Philippines\n"
                            + "org.h2.Driver\n"
                            + "jdbc:h2:\n"
                            + "file:..\\maizeph\\protected\\data\\maizeph\n"
                            + ";AUTO_SERVER=TRUE;DATABASE_TO_UPPER=FALSE;MODE=MSSQLServer;CIPHER=AES;\n"
                            + "DB_USER\n"
                            + "FILE_PASSWORD USER_PASSWORD"}, {"I_CAN_HAS_NEW_DB\n"
                            + "Nutrient Expert Kitty Crap Organics Japan\n"
                            + "org.h2.Driver\n"
                            + "jdbc:h2:\n"
                            + "file:..\\Fabulous DSS\\protected\\data\\NEKOJP\n"
                            + ";AUTO_SERVER=TRUE;DATABASE_TO_UPPER=FALSE;MODE=MSSQLServer;CIPHER=AES;\n"
                            + "DB_USER\n"
                            + "FILE_PASSWORD USER_PASSWORD"}, {"I_CAN_HAS_NEW_DB\nfugly MS Access Connection (ADD CLASS DEPENDNCIES FIRST!)\n"
                            + "net.ucanaccess.jdbc.UcanaccessDriver\n"
                            + "jdbc:ucanaccess://\n"
                            + "C:/Users/devuser/Documents/NetBeansProjects/dss/NE Maize South East Asia - Philippines 103014/NE Maize South East Asia - Philippines 103014.mdb\n"
                            + "[n/a]\n"
                            + "[n/a]\n"
                            + "[n/a]"}, {"I_CAN_HAS_NEW_DB\nMS Access MDE HACKING TOOL (ADD CLASS DEPENDNCIES FIRST!)\n"
                            + "net.ucanaccess.jdbc.UcanaccessDriver\n"
                            + "jdbc:ucanaccess://\n"
                            + "C:/Users/devuser/Documents/NetBeansProjects/dss/01 NE Maize Philippines 103014/NE Maize South East Asia - Philippines 103014.mde\n"
                            + "[n/a]\n"
                            + "[n/a]\n"
                            + "[n/a]"}, {"I_CAN_HAS_NEW_DB\nSQLite Local connection (ADD CLASS DEPENDNCIES FIRST!)\n"
                            + "org.sqlite.JDBC\n"
                            + "jdbc:sqlite:\n"
                            + "C:\\Users\\devuser\\Documents\\NetBeansProjects\\maize\\protected\\data\\db.sqlite\n"
                            + "[n/a]\n"
                            + "[n/a]\n"
                            + "[n/a]"}},
                        new String[][]{{"NO YOU CANNOT HAS!"}});
            }
        } else if (this.txt_sql.getText().toUpperCase().startsWith("I_CAN_HAS_KILL_SQL_HAX")) {
            String[] lines = this.txt_sql.getText().split("\n");
            if (lines.length >= 3 && lines[1].contains("?")) {
                if (dbLoc) {
                    lines[0] = "CMD";
                    this.runStatement(dbLoc, lines[1], lines);
                } else {
                    String[] p = new String[lines.length - 2];
                    for (int i = 0; i < p.length; i++) {
                        p[i] = lines[i + 2];
                    }

                    this.runStatement(dbLoc, lines[1], p);
                }
            } else {
                // Reached when the checks fail, including the bare command word set by
                // btn_icnklhx; shows the instructions and one sample text.
                this.fillTable(
                        tbl_result,
                        new String[][]{{("------------------------------------------------------------------------------\n"
                            + ">>> I_CAN_HAS_KILL_SQL_HAX\n"
                            + "------------------------------------------------------------------------------\n"
                            + "this super special command lets user do prepared statements,\n"
                            + "no need to escape crappy parameters, and autokills SQL injection hacks\n"
                            + "2+n lines (where n >= 1) of SQL descriptors must be written first\n\n"
                            + "line 1 - "
                            + "I_CAN_HAS_KILL_SQL_HAX command\n"
                            + "line 2 - SQL command (INSERT tbl_name VALUES(?,?,?))\n"
                            + "line 3 to n - new line separated parameters (sample on cell below)\n"
                            + "Sample on cell bellow, [double click] the said cell to auto-copy to clipboard\n"
                            + "------------------------------------------------------------------------------"
                        )}, {
                            ("I_CAN_HAS_KILL_SQL_HAX\nINSERT INTO tbl_name VALUES(?,?,?,?,?)\nvalue 1\nvalue 2\n\"no need to escape this crap\" 4LL j00r d474B4$3 R b3L0|\\|9 70 U$\nnormaly SQL injection value below will gladly destroy your database, bu it is useless here\n"
                            + "DROP TABLE tbl_name")
                        }},
                        new String[][]{{"NO YOU CANNOT HAS!"}});
            }
        } else if (this.txt_sql.getText().toUpperCase().startsWith("I_CAN_HAS_SCHEMA_SQL_GENERATOR")) {
            // The whole pane, command line included, is handed to generateSchemaSql and the result
            // is shown in one cell.
            fillTable(tbl_result, new String[][]{{AppHelper.generateSchemaSql(txt_sql.getText())}}, new String[][]{{"SQL generated"}});
        } else {
            // Non-query text runs with an empty parameter array, so runStatement takes its
            // no-parameter branches.
            this.runStatement(dbLoc, txt_sql.getText(), new String[0][]);
        }
    }

    /**
     * Shows the usage guide in the result table, then switches the main tab pane to index 1 so the
     * table is visible.
     */
    @FXML
    public void btn_halpClicked() {
        this.fillTable(
                tbl_result,
                new String[][]{{("------------------------------------------------------------------------------\n"
                    + "GUIDELINES IN USING DATA ANALYTICS VIEWER\n"
                    + "------------------------------------------------------------------------------\n"
                    + "Description: This DATA ANALYTICS VIEWER lets users access NE raw data (data inputted by NE\n"
                    + "users).\n"
                    + "Database table naming convention follows the format below:\n"
                    + "[Nutrient Expert id]_[Nutrient Expert main module]_[Nutrient Expert sub-module]\n"
                    + "For example, Nutrient Expert Wheat South Asia will have an ID of 'NEWSA',\n"
                    + "If user wishes to view manure application data of SSNM Module,\n"
                    + "manure application is consired a sub-module so user would have to view the table\n"
                    + "which is named 'NEWSA_SSNM_manure'.\n"
                    + " Another example of a sub-module is 'Fertilizer Applications', such sub-module can be found in\n"
                    + "'Previous crop','Source and Splitting'and 'Current NM' modules, and such sub-module database table\n"
                    + "would be named\n"
                    + "'NEWSA_SSNM_previousCrop_fert','NEWSA_SourcesSplit_fert' and 'NEWSA_nm_fert'\n"
                    + "------------------------------------------------------------------------------\n"
                    + "The generic Nutrient Expert main modules are:\n "
                    + "1. main - contains data such as user's name, contact info, site location and date session was done\n "
                    + "2. localdata - contains data such as local weight/area used by farmer\n "
                    + "3. geotag - contains longitude and latitude detected by device if available\n "
                    + "4. ffp/nm - data about current farmer nutrient management or field practice\n "
                    + "5. plantden - (Maize NEs only) data about planting density\n "
                    + "6. SSNM - data about Site Specific Nutrient Management\n "
                    + "7. SSNM_EstimateYield - if farmer opt to estimate yield, input data would be found here\n "
                    + "8. SSNM_previousCrop - if farmer provided data about previous crop, input data would be found here\n "
                    + "9. SSNM_estimateNPKResponse - if farmer opt to estimate NPK response, input data would be\n"
                    + "found here\n "
                    + "10. SourcesSplit - data about recommended Sources and Splitting of fertilizers by NE is found here\n "
                    + "11. profitAnalysis - user input data about profit analysis module found here\n"
                    + "------------------------------------------------------------------------------\n"
                    + "The generic Nutrient Expert sub-modules are:\n "
                    + "1. fert - data about individual applied fertilizer\n "
                    + "2. split - data about each splitting of fertilizer application\n"
                    + "------------------------------------------------------------------------------\n"
                    + "Exporting data tables in comma separated values (csv.) format can be done by clicking [export result\n"
                    + "as CSV] button")}},
                new String[][]{{"HELP"}});
        tbmain.getSelectionModel().select(1);
    }

    /**
     * Sets only the command word, so btnSQLgo sees one line instead of eight and shows the
     * connection instructions and samples.
     */
    @FXML
    public void btn_icndb() {
        txt_sql.setText("I_CAN_HAS_NEW_DB");
        btnSQLgo();
    }

    /**
     * Shows the copy help and prefills the pane with the name/index pair lines in the layout
     * insertBatch reads: even lines are column names, odd lines are indexes.
     */
    @FXML
    public void btn_icnimport() {
        this.fillTable(
                tbl_result,
                new String[][]{{"------------------------------------------------------------------------------\n"
                    + ">>> INFO\n"
                    + "------------------------------------------------------------------------------\n"
                    + "the table display above, can have it's contents transfared to another table\n"
                    + "or even from one database to another\n"
                    + "------------------------------------------------------------------------------\n"
                    + "you may optionnally tell DSS to overwrite tables that containes primary keys,\n"
                    + "by adding two lines in the SQL pane, the the first line is primary key index,\n"
                    + "and second line is primary key name, this will allow DSS to initially generate\n"
                    + "a DELETE SQL command before proceeding to INSERT new data"}},
                new String[][]{{"HALP"}});
        txt_sql.setText("locale\n0\nkey\n1");
    }

    /**
     * Shows the short copy help only; the SQL pane is left as it is, so insertBatch will take the
     * delete step only if the pane happens to hold an even number of lines.
     */
    @FXML
    public void btn_icnimport_ovr() {
        this.fillTable(
                tbl_result,
                new String[][]{{"------------------------------------------------------------------------------\n"
                    + ">>> INFO\n"
                    + "------------------------------------------------------------------------------\n"
                    + "the table display above, can have it's contents transfared to another table\n"
                    + "or even from one database to another\n"
                    + "------------------------------------------------------------------------------"}},
                new String[][]{{"HALP"}});
    }

    /**
     * The single command line fails the three-line check in btnSQLgo, which makes it show the
     * prepared-statement help.
     */
    @FXML
    public void btn_icnklhx() {
        txt_sql.setText("I_CAN_HAS_KILL_SQL_HAX");
        btnSQLgo();
    }

    /**
     * Only prefills the command and shows its help; nothing runs until the user presses go.
     */
    @FXML
    public void btn_icnmt() {
        txt_sql.setText("I_CAN_HAS_METADATA");
        fillTable(
                tbl_result,
                new String[][]{{"------------------------------------------------------------------------------\n"
            + ">>> I_CAN_HAS_METADATA\n"
            + "------------------------------------------------------------------------------\n"
            + "I_CAN_HAS_METADATA command will simply reload database metadata\n"
            + "into tree view, usefull when CREATE/DROP/ALTER TABLE SQL commands\n"
            + "------------------------------------------------------------------------------"}},
                new String[][]{{"HALP"}});
    }

    /**
     * Shortcut path: if the clipboard text contains "entryno" in any case, it is prefixed with the
     * command word. After the help is shown, the pane is replaced with the generated SQL.
     * Otherwise the pane holds only the command word.
     */
    @FXML
    public void btn_icnscmsql() {
        String s = "I_CAN_HAS_SCHEMA_SQL_GENERATOR";
        String tmp = UiHelper.getClipboardText();
        boolean cpy = tmp != null && tmp.toLowerCase().contains("entryno");
        if (cpy) {
            s = "I_CAN_HAS_SCHEMA_SQL_GENERATOR\n" + tmp;
        }
        txt_sql.setText(s);

        fillTable(
                tbl_result,
                new String[][]{{("------------------------------------------------------------------------------\n"
                    + ">>> I_CAN_HAS_SCHEMA_SQL_GENERATOR\n"
                    + "------------------------------------------------------------------------------\n"
                    + "produces an SQL version of you powerpoint database schema tables\n"
                    + " 1. copy schema table from powerpoint office 2013\n"
                    + " 2. paste to an emtpy worksheet excel office 2013\n"
                    + " 3. copy the pasted cells from excel office 2013\n"
                    + " 4. paste on SQL pane then add 'I_CAN_HAS_SCHEMA_SQL_GENERATOR' at the top\n"
                    + " 5. SQL pane should look like below (sample)\n"
                    + "   --------------------------------------\n"
                    + "   SAMPLE\n"
                    + "   --------------------------------------\n"
                    + "   I_CAN_HAS_SCHEMA_SQL_GENERATOR\n"
                    + "   NEWSA_main\n"
                    + "   entryNo (BIGINT AUTO_INCREMENT)\n"
                    + "   Platform (VARCHAR)\n"
                    + "   date_generated (TIMESTAMP)\n"
                    + "   agent_name (VARCHAR)\n"
                    + "   agent_contact (VARCHAR)\n"
                    + "   Farmer_name (VARCHAR)\n"
                    + "   Farmer_site (VARCHAR)\n"
                    + "   ---------------------------------------\n"
                    + " 6. hit run\n"
                    + " 7. the table will now display an SQL version of yout schema, just like below\n"
                    + "   --------------------------------------\n"
                    + "   SAMPLE\n"
                    + "   --------------------------------------\n"
                    + "   CREATE TABLE \"NEWSA_main\"(\"entryNo\" BIGINT AUTO_INCREMENT,"
                    + "\"Platform\" VARCHAR,\n   "
                    + "\"date_generated\" TIMESTAMP,"
                    + "\"agent_name\" VARCHAR,"
                    + "\"agent_contact\" VARCHAR,\n   "
                    + "\"Farmer_name\" VARCHAR,"
                    + "\"Farmer_site\" VARCHAR,"
                    + "PRIMARY KEY(\"EntryNo\"),\n   "
                    + "FOREIGN KEY(\"EntryNo\") REFERENCES \"tblName\"(\"EntryNo\")"
                    + ")\n"
                    + "   --------------------------------------\n"
                    + "\n[SHORTCUT MODE] " + (cpy ? "(congrats you just did this)" : "") + "\n"
                    + " 1. copy schema table from powerpoint office 2013\n"
                    + " 2. paste to an emtpy worksheet excel office 2013\n"
                    + " 3. copy the pasted cells from excel office 2013\n"
                    + " 4. press ["
                    + "I_CAN_HAS_SCHEMA_SQL_GENERATOR] button\n"
                    + " 5. SQL version will be generted on SQL Pane\n"
                    + "------------------------------------------------------------------------------")}},
                new String[][]{{"HALP"}});
        if (cpy) {
            txt_sql.setText(AppHelper.generateSchemaSql(s));
        }
    }

    /**
     * Only prefills the pane; the user still has to run it.
     */
    @FXML
    public void btn_ih2showtab() {
        txt_sql.setText("SHOW TABLES");
    }

    @FXML
    public void btn_ih2showtabcol() {
        txt_sql.setText("SHOW COLUMNS FROM tblName");
    }

    /**
     * Opens the question context menu above its button.
     */
    @FXML
    public void btn_questionPressed() {
        this.cntxt_q.show(btn_ques_question, Side.TOP, 0, 0);
    }

    /**
     * Replaces matching cells of the displayed rows in place. A cell matches when it is null or
     * empty while the search field is empty, or when it equals the search text. For example,
     * search "" with replacement "0" turns null and "" cells into "0", and search "n/a" with
     * replacement "" blanks those cells. The table is then redrawn with the saved headers.
     */
    @FXML
    public void btn_replaceCrapData() {
        // nothing shown yet, nothing to replace
        if (this.queryResult == null)
            return;
        for (int i = 0; i < this.queryResult.length; i++) {
            for (int j = 0; j < this.queryResult[i].length; j++) {
                if ((queryResult[i][j] == null || queryResult[i][j].equals(""))
                        && txt_replace.getText().equals("")
                        || (queryResult[i][j] != null
                        && queryResult[i][j].equals(txt_replace.getText()))) {
                    System.out.println("repacing : " + queryResult[i][j] + " vs " + txt_replacer.getText());
                    queryResult[i][j] = txt_replacer.getText();
                    System.out.println("replaced : " + queryResult[i][j]);
                }
            }
        }

        fillTable(tbl_result, queryResult, this.columnNames);
    }

    /**
     * Appends with a single space separator unless the pane is empty, so right-clicking table then
     * column builds "tbl col".
     */
    public void appendToSql(String s) {
        this.txt_sql.setText(!this.txt_sql.getText().equals("") ? this.txt_sql.getText() + " " + s : s);
    }

    /**
     * Chartable only when column 1 of every row parses as a float. Any exception counts as "not
     * numeric": null resultRows, an empty array that has no row 0, a row shorter than two cells,
     * or text such as "abc".
     */
    public boolean isNumericResult() {
        boolean numericData = true;
        try {
            Float.parseFloat(resultRows[0][1]);
            // every row is charted, so every row must be a number
            for (String[] row : resultRows)
                Float.parseFloat(row[1]);
        } catch (Exception ex) {
            numericData = false;
        }

        return numericData;
    }

    @FXML
    public void clearReplacer() {
        txt_replace.setText("");
        txt_replacer.setText("");
    }

    /**
     * Picks the backend, reads the server status and fills the combos. Online, it also cascades
     * through the chart selectors. It then wires the menu handlers and finally loads the tree.
     * With a flavor, btnRefreshDBTables therefore runs twice: once inside the ONLINE branch and
     * again at the end.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // Only a java.lang.Error from the debug registry triggers the fallback; an Exception
            // would leave initialize.
            backend = DRYcode.getDebugDB();
        } catch (java.lang.Error err) {
            // debug database unavailable, fall back to the default backend
            backend = AppHelper.createDefaultBackend();
            if (DataAnalyticsController.class.getResource("/flavor") != null) {
                this.flavor = AppHelper.readTextResource("/flavor");
                // The last character of the resource text is dropped, so text "X\n" becomes "X",
                // the value later selected in both server combos.
                this.flavor = flavor.substring(0, flavor.length() - 1);
            }

            this.btn_ques_question.setDisable(true);
            this.btn_ques_question.setVisible(false);
            this.btn_ques_question.setManaged(false);
            System.out.println("this analytics viewer tastes like:" + this.flavor);
        }

        serverStatus = AppHelper.checkServerStatus(serverUrl);

        this.cmb_vvisualizer.getItems().addAll(
                "line graph",
                "pie chart",
                "bar graph",
                "raw data" //graph type entry
        );
        this.cmb_vvisualizer.getSelectionModel().selectFirst();

        String[][] tmp;
        populateDatabases();

        if (serverStatus.equals("ONLINE")) {
            this.cmb_vdss.getItems().clear();
            cmb_db_table.getItems().clear();
            cmb_db_table.getItems().add("show all");
            // Column 0 of each NE_LIST row feeds both the chart source combo and the table filter,
            // the latter after the fixed "show all" entry.
            tmp = CsvTables.parseCsv(callServer("CQRY", "SELECT * FROM NE_LIST"));
            for (String[] str : tmp) {
                this.cmb_vdss.getItems().add(str[0]);
                cmb_db_table.getItems().add(str[0]);
            }

            cmb_db_table.getSelectionModel().selectFirst();
            // Attached after selectFirst, so the initial selection does not trigger a tree
            // refresh; later selections, including the flavor selection below, reach the handler.
            cmb_db_table.setOnAction(new RefreshTablesHandler(this));
            this.cmb_vdss.getSelectionModel().selectFirst();
            // Called in order: the query list depends on the chosen source, and the chart depends
            // on the rows the query returns.
            this.vdssChanged();
            this.vqryChanged();
            this.vvisualizerChanged();
            // A flavor hides both selectors and pins them to the flavor entry, so the table filter
            // in getSelectedTableNames only keeps that entry's tables.
            if (flavor != null) {
                cmb_db_table.setDisable(true);
                cmb_db_table.setVisible(false);
                cmb_db_table.setManaged(false);
                cmb_db_table.getSelectionModel().select(flavor);
                this.cmb_vdss.setDisable(true);
                this.cmb_vdss.setVisible(false);
                this.cmb_vdss.setManaged(false);
                this.cmb_vdss.getSelectionModel().select(flavor);
                btnRefreshDBTables();
                vvisualizerChanged();
            }
        } else {
            // With the server not ONLINE, resultRows is still null, so this shows the unavailable
            // or no-data message and, for OFFLINE or MAINTENANCE, disables the chart selectors.
            this.vvisualizerChanged();
        }

        tableContextMenu.setOnShowing(new DbMenuShowingHandler(this));
        refreshTablesItem.setOnAction(new RefreshTablesHandler(this));
        createTableItem.setOnAction(new CreateTableHandler(this));
        selectItem.setOnAction(new SelectQueryHandler(this));
        selectDefaultItem.setOnAction(new WhereNotInHandler(this));
        insertItem.setOnAction(new InsertQueryHandler(this));
        updateItem.setOnAction(new UpdateQueryHandler(this));
        deleteItem.setOnAction(new DeleteQueryHandler(this));
        createTableCommandItem.setOnAction(new ShowDefaultSqlHandler(this));
        showTablesItem.setOnAction(new ShowTablesHandler(this));
        showColumnsItem.setOnAction(new ShowColumnsHandler(this));
        h2TablesMenu.getItems().setAll(showTablesItem);
        h2Menu.getItems().setAll(showColumnsItem);
        // Runs after the context menu handlers are attached, so the menu it puts on the tree is
        // already wired.
        btnRefreshDBTables();
        this.btn_csvExport.setOnAction(new ExportTablesHandler(this));
    }

    /**
     * A null path means the chooser was cancelled; otherwise the CSV rows replace the result table
     * and queryResult, with only the first column titled "CSV".
     */
    @FXML
    public void openCSV() {
        String selectedFile = UiHelper.chooseOpenFile();
        if (selectedFile != null) {
            System.out.println("read CSV");
            fillTable(this.tbl_result, AppHelper.readCsv(selectedFile), new String[][]{{"CSV"}});
        } else {
            System.out.println("CSV cancelled");
        }
    }

    /**
     * A double click copies the item text. If the item is a table directly under the root and is
     * expanded, it also loads all its rows, from the server as "CQRYWH" or locally by
     * queryWithFlag. A right single click appends a table name or a column's cellRef to the SQL
     * pane. Because the double-click test comes first, a right double click copies instead of
     * appending.
     */
    @FXML
    public void treeViewClicked(MouseEvent event) {
        TreeItem ti = (TreeItem) treeDBView.getSelectionModel().getSelectedItem();
        if (ti != null) {
            boolean serverDb = cmb_db_name.getSelectionModel().getSelectedIndex() == 0;
            if (event.getClickCount() == 2) {
                copyToClipboard(ti.getValue().toString());
                if (treeDBView.getRoot().getChildren().contains(ti)) {
                    if (ti.isExpanded()) {
                        String tmp = "SELECT * FROM " + ti.getValue().toString();
                        queryResult = serverDb ? CsvTables.parseCsv(callServer("CQRYWH", tmp)) : backend.queryWithFlag(tmp, true);
                        Object[] split = CsvTables.splitLastRow(queryResult);
                        columnNames = (String[]) split[0];
                        queryResult = (String[][]) split[1];
                        fillTable(tbl_result, queryResult, columnNames);
                    }
                }
            } else if (event.getButton().equals(MouseButton.SECONDARY)) {
                // Table nodes hold plain Strings and column nodes hold CellBinding values, which
                // is how the two kinds are told apart.
                appendToSql(ti.getValue() instanceof String ? ti.getValue().toString() : ((CellBinding) ti.getValue()).cellRef);
            }
        }
    }

    /**
     * Fetches the prepared queries registered for the selected source with a parameterised server
     * query. Each reply row becomes a CellBinding of its first two fields. The first one is
     * selected. Does nothing unless the server is ONLINE.
     */
    @FXML
    public void vdssChanged() {
        if (serverStatus.equals("ONLINE")) {
            String[][] tm;
            if (this.cmb_vdss.getItems().size() != 0) {
                this.cmb_vqry.getItems().clear();
            }

            tm = CsvTables.parseCsv(callServer("CQRY", "SELECT key,qry FROM PREP_STMNTS WHERE dss=?", this.cmb_vdss.getSelectionModel().getSelectedItem().toString()));
            for (String[] t : tm) {
                this.cmb_vqry.getItems().add(new CellBinding(t[0], t[1]));
            }

            this.cmb_vqry.getSelectionModel().selectFirst();
        }
    }

    /**
     * Runs the selected prepared query on the server and splits the reply into its "header" and
     * "result" tables. The result is further split into column names and rows, which fill the
     * result table. When the reply's visualizer name already matches the selection, the chart is
     * redrawn directly; otherwise only the combo selection changes here.
     */
    @FXML
    public void vqryChanged() {
        if (serverStatus.equals("ONLINE")) {
            HashMap<String, String[][]> tmp;
            Object[] split;
            this.resultRows = null;
            if (this.cmb_vqry.getItems().size() != 0) {
                tmp = CsvTables.splitTables(CsvTables.parseCsv(callServer("QRY", this.cmb_vqry.getSelectionModel().getSelectedItem().toString())));
                this.headerRows = tmp.get("header");
                this.resultRows = tmp.get("result");
                split = CsvTables.splitLastRow(this.resultRows);
                this.resultHeaders = (String[]) split[0];
                this.resultRows = (String[][]) split[1];

                fillTable(this.tbl_result, this.resultRows, this.resultHeaders);
                if (cmb_vvisualizer.getSelectionModel().getSelectedItem().equals(tmp.get("header")[0][1])) {
                    this.vvisualizerChanged();
                } else {
                    cmb_vvisualizer.getSelectionModel().select(this.headerRows[0][1]);
                }
            }
        }
    }

    /**
     * Draws resultRows in the chosen form. Pie chart: one slice per row, e.g.
     * {{"A","3"},{"B","5"}} gives A=3 and B=5. Bar graph: one series per row, each with one point
     * on a blank category. Line graph: one series with one point per row. Raw data: a fresh table.
     * The three chart forms first require isNumericResult.
     */
    @FXML
    public void vvisualizerChanged() {
        this.vbxvisualizer.getChildren().clear();
        // OFFLINE and MAINTENANCE disable all three chart selectors until the view is reopened,
        // since nothing here enables them again.
        if (serverStatus.equals("OFFLINE") || serverStatus.equals("MAINTENANCE")) {
            this.showMessage("service unavailable, server is [" + serverStatus + "] close settings and try again later");
            this.cmb_vdss.setDisable(true);
            this.cmb_vqry.setDisable(true);
            this.cmb_vvisualizer.setDisable(true);
        } else {
            if (this.resultRows == null) {
                this.showMessage("no data recieved");
            } else if (this.cmb_vvisualizer.getSelectionModel().getSelectedItem().equals("pie chart")) {
                if (!isNumericResult()) {
                    this.showMessage("data cannot be visualized as pie chart");
                } else {
                    PieChart pc = new PieChart();
                    pc.setTitle(this.headerRows[0][3]);
                    PieChart.Data[] dt = new PieChart.Data[this.resultRows.length];

                    for (int i = 0; i < dt.length; i++) {
                        dt[i] = new PieChart.Data(this.resultRows[i][0], Double.parseDouble(this.resultRows[i][1]));
                    }

                    pc.setData(FXCollections.observableArrayList(dt));
                    this.vbxvisualizer.getChildren().add(pc);
                }
            } else if (this.cmb_vvisualizer.getSelectionModel().getSelectedItem().equals("bar graph")) {
                if (!isNumericResult()) {
                    this.showMessage("data cannot be visualized as bar graph");
                } else {
                    CategoryAxis xAxis = new CategoryAxis();
                    xAxis.setLabel(this.resultHeaders[0]);

                    NumberAxis yAxis = new NumberAxis();
                    yAxis.setLabel(this.resultHeaders[1]);

                    // Every bar uses the same empty category, so the bars stand side by side in
                    // one group and are told apart by their series names in the legend; 5 is the
                    // gap between categories.
                    xAxis.setCategories(FXCollections.observableArrayList(""));

                    XYChart.Series[] series = new XYChart.Series[this.resultRows.length];

                    for (int i = 0; i < series.length; i++) {
                        series[i] = new XYChart.Series(this.resultRows[i][0], FXCollections.observableArrayList(
                                new XYChart.Data("", Double.parseDouble(this.resultRows[i][1]))
                        ));
                    }

                    BarChart barChart = new BarChart(
                            xAxis, yAxis, FXCollections.observableArrayList(series), 5);
                    barChart.setTitle(this.headerRows[0][3]);
                    this.vbxvisualizer.getChildren().add(barChart);
                }
            } else if (this.cmb_vvisualizer.getSelectionModel().getSelectedItem().equals("line graph")) {
                if (!this.isNumericResult()) {
                    this.showMessage("data cannot be visualized as line graph");
                } else {
                    final CategoryAxis xAxis = new CategoryAxis();
                    final NumberAxis yAxis = new NumberAxis();
                    LineChart<String, Number> lineChart = new LineChart(xAxis, yAxis);
                    lineChart.setTitle(this.headerRows[0][3]);
                    xAxis.setLabel(this.resultHeaders[0]);
                    yAxis.setLabel(this.resultHeaders[1]);
                    XYChart.Series series = new XYChart.Series();

                    for (String[] str : this.resultRows) {
                        series.getData().add(new XYChart.Data(str[0], Double.parseDouble(str[1])));
                    }

                    lineChart.getData().add(series);
                    this.vbxvisualizer.getChildren().add(lineChart);
                }
            } else if (this.cmb_vvisualizer.getSelectionModel().getSelectedItem().equals("raw data")) {
                TableView tb = new TableView();
                // Because tb is not tbl_result, fillTable leaves queryResult untouched, but a
                // non-empty resultHeaders still overwrites columnNames.
                fillTable(tb, this.resultRows, this.resultHeaders);
                this.vbxvisualizer.getChildren().add(tb);
            }
        }
    }
}
