/*
 * Drives the data analytics viewer against its local database through JavaFX, reading results back
 * from the controller's tree, menus and result table. Helpers find a table node, prepare the table
 * context menu for a selected node, and press a button on whichever dialog is open. Work that
 * touches controls goes through fx or on while the test thread waits. Locale deletion is queued
 * with runLater because it opens dialogs, and the test thread answers them.
 */
package obbemex.util;

import static org.junit.Assert.*;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.control.*;
import javafx.stage.Window;
import obbemex.backend.BackendContext;
import org.junit.Test;

public class ViewerLocalDbTest extends ViewerFx {

    /**
     * Returns the root's child whose value equals the name, or null when no table of that name is
     * listed.
     */
    TreeItem table(String name) throws Exception {
        return fx(() -> (TreeItem) c.treeDBView.getRoot().getChildren().stream()
                .filter(t -> ((TreeItem) t).getValue().equals(name)).findFirst().orElse(null));
    }

    /**
     * Selects the node, then shows and hides the menu in one FX call, so whatever the menu does on
     * showing runs for that node before any item is fired.
     */
    void showMenuOn(TreeItem item) throws Exception {
        on(() -> {
            c.treeDBView.getSelectionModel().select(item);
            c.tableContextMenu.show(c.treeDBView, Side.BOTTOM, 0, 0);
            c.tableContextMenu.hide();
        });
    }

    /** Presses the button on the dialog that is shown. */
    static void answer(ButtonType button) throws Exception {
        // Polls up to 100 times with a 100 ms sleep after each try, waiting about ten seconds for
        // a window whose root is a DialogPane; if none appears, pane stays null and the button
        // press fails.
        DialogPane pane = null;
        for (int i = 0; i < 100 && pane == null; i++, Thread.sleep(100))
            pane = fx(() -> (DialogPane) Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).findFirst().orElse(null));
        // The lambda needs an effectively final copy of the loop variable.
        DialogPane shown = pane;
        on(() -> ((Button) shown.lookupButton(button)).fire());
    }

    @Test
    public void localeIsDeletedOnlyAfterYes() throws Exception {
        BackendContext globals = bareContext();
        globals.dataSources = AppHelper.createDefaultBackend();
        ComboBox<CellBinding> locales = fx(ComboBox::new);
        on(() -> locales.setValue(new CellBinding("Chinese", "Chinese")));
        Object[][] chinese = {{"Chinese"}};
        String count = "SELECT COUNT(*) FROM localization WHERE locale = ?";
        // The default backend must hold Chinese rows at the start, or the later checks would pass
        // without any deletion.
        assertNotEquals("0", globals.dataSources.query(count, chinese)[0][0]);

        // deleteLocale opens dialogs, so it is queued on the FX thread and the test thread answers
        // them.
        Platform.runLater(() -> UiHelper.deleteLocale(locales, () -> {}, globals));
        // Declining leads to a second dialog, which is confirmed with YES, and the rows must
        // survive.
        answer(ButtonType.NO);
        answer(ButtonType.YES); // "delete operation aborted"
        assertNotEquals("0", globals.dataSources.query(count, chinese)[0][0]);
        Platform.runLater(() -> UiHelper.deleteLocale(locales, () -> {}, globals));
        answer(ButtonType.YES);
        answer(ButtonType.YES); // "the locale has been deleted from database"
        // After YES and its confirmation dialog, the count drops to zero.
        assertEquals("0", globals.dataSources.query(count, chinese)[0][0]);
    }

    @Test
    public void pickedDatabaseShowsTablesColumnsAndStatementResults() throws Exception {
        open(offline);
        pick(1);
        assertEquals("java DSS local database", fx(() -> c.treeDBView.getRoot().getValue()));
        TreeItem config = table("config");
        // Each column node is labeled with its name followed by its SQL type in parentheses.
        assertEquals("key (VARCHAR)", fx(() -> ((TreeItem) config.getChildren().get(0)).getValue().toString()));

        run("SELECT key, value FROM config WHERE key = 'protectedDateStamp'");
        assertEquals("value", header(1));
        assertEquals("2016-12-16 09:03:16", cell(0, 1));
        run("SHOW TABLES");
        assertEquals("config", cell(0, 0));

        // A failing statement comes back as a one-column status row rather than as an exception.
        run("DROP TABLE nosuch");
        assertEquals("operation status", header(0));
        assertTrue(cell(0, 0).startsWith("operation success status : false Table \"nosuch\" not found"));
    }

    @Test
    public void tableContextMenuFillsTemplates() throws Exception {
        open(offline);
        pick(1);
        showMenuOn(fx(c.treeDBView::getRoot));
        fire(c.tableContextMenu.getItems(), "CREATE TABLE");
        assertTrue(sql().startsWith("CREATE TABLE \"javaDSS_main\" (\"entryNo\" bigint auto_increment PRIMARY KEY"));
        fire(c.dropTableMenu.getItems(), "siteArea");
        assertEquals("DROP TABLE siteArea", sql());
        fire(c.h2TablesMenu.getItems(), "SHOW TABLES");
        assertEquals("SHOW TABLES", sql());

        showMenuOn(table("config"));
        // Table and column names are quoted, columns appear in table order, and the generated
        // primary key spans every column.
        String[][] expected = {{"SELECT", "SELECT \"key\",\"value\" FROM \"config\""},
            {"INSERT", "INSERT INTO \"config\"(\"key\",\"value\") VALUES(?,?)"},
            {"UPDATE", "UPDATE \"config\" SET \"key\"=?,\"value\"=?"},
            {"DELETE", "DELETE FROM \"config\" WHERE \"key\"=? AND \"value\"=?"},
            {"CREATE TABLE", "CREATE TABLE IF NOT EXISTS \"config\" (\"key\" VARCHAR,\"value\" VARCHAR,PRIMARY KEY(\"key\",\"value\"))"}};
        for (String[] e : expected) {
            fire(c.tableContextMenu.getItems(), e[0]);
            assertEquals(e[1], sql());
        }
        // Index 5 is the submenu that follows the five template items, so reordering the menu
        // breaks this lookup.
        fire(((Menu) c.tableContextMenu.getItems().get(5)).getItems(), "SHOW COLUMNS");
        assertEquals("SHOW COLUMNS FROM \"config\"", sql());
        run(sql());
        // SHOW COLUMNS yields one row per column, so row 1 is the second column, value.
        assertEquals("value", cell(1, 0));
        fire(c.tableContextMenu.getItems(), "SELECT");
        run(sql());
        assertEquals(11, rows());

        // only the localization table offers its rows less the viewer's resource keys
        assertFalse(fx(() -> c.tableContextMenu.getItems().contains(c.selectDefaultItem)));
        showMenuOn(table("localization"));
        fire(c.tableContextMenu.getItems(), "SELECT (default only)");
        assertTrue(sql(), sql().startsWith("SELECT \"locale\",\"key\",\"value\" FROM \"localization\" WHERE \"key\" NOT IN ('EULA',"));
        run(sql());
        int defaults = rows();
        run("SELECT COUNT(*) FROM localization WHERE key <> 'NoBagOrg'");
        // cell returns text, so the row count is turned into a string before the comparison.
        assertEquals(cell(0, 0), defaults + "");
    }
}
