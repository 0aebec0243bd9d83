package obbemex.util;

import static org.junit.Assert.*;

import javafx.geometry.Side;
import javafx.scene.control.Menu;
import javafx.scene.control.TreeItem;
import org.junit.Test;

public class ViewerLocalDbTest extends ViewerFx {

    TreeItem table(String name) throws Exception {
        return fx(() -> (TreeItem) c.treeDBView.getRoot().getChildren().stream()
                .filter(t -> ((TreeItem) t).getValue().equals(name)).findFirst().orElse(null));
    }

    void showMenuOn(TreeItem item) throws Exception {
        on(() -> {
            c.treeDBView.getSelectionModel().select(item);
            c.tableContextMenu.show(c.treeDBView, Side.BOTTOM, 0, 0);
            c.tableContextMenu.hide();
        });
    }

    @Test
    public void pickedDatabaseShowsTablesColumnsAndStatementResults() throws Exception {
        open(offline);
        pick(1);
        assertEquals("java DSS local database", fx(() -> c.treeDBView.getRoot().getValue()));
        TreeItem config = table("CONFIG");
        assertEquals("KEY (VARCHAR)", fx(() -> ((TreeItem) config.getChildren().get(0)).getValue().toString()));

        run("SELECT key, value FROM config WHERE key = 'protectedDateStamp'");
        assertEquals("VALUE", header(1));
        assertEquals("2016-12-16 09:03:16", cell(0, 1));
        run("SHOW TABLES");
        assertEquals("CONFIG", cell(0, 0));

        run("DROP TABLE nosuch");
        assertEquals("operation status", header(0));
        assertTrue(cell(0, 0).startsWith("operation success status : false Table \"NOSUCH\" not found"));
    }

    @Test
    public void tableContextMenuFillsTemplates() throws Exception {
        open(offline);
        pick(1);
        showMenuOn(fx(c.treeDBView::getRoot));
        fire(c.tableContextMenu.getItems(), "CREATE TABLE");
        assertTrue(sql().startsWith("CREATE TABLE \"javaDSS_main\" (\"entryNo\" bigint auto_increment PRIMARY KEY"));
        fire(c.dropTableMenu.getItems(), "SITEAREA");
        assertEquals("DROP TABLE SITEAREA", sql());
        fire(c.h2TablesMenu.getItems(), "SHOW TABLES");
        assertEquals("SHOW TABLES", sql());

        showMenuOn(table("CONFIG"));
        String[][] expected = {{"SELECT", "SELECT \"KEY\",\"VALUE\" FROM \"CONFIG\""},
            {"INSERT", "INSERT INTO \"CONFIG\"(\"KEY\",\"VALUE\") VALUES(?,?)"},
            {"UPDATE", "UPDATE \"CONFIG\" SET \"KEY\"=?,\"VALUE\"=?"},
            {"DELETE", "DELETE FROM \"CONFIG\" WHERE \"KEY\"=? AND \"VALUE\"=?"},
            {"CREATE TABLE", "CREATE TABLE IF NOT EXISTS \"CONFIG\" (\"KEY\" VARCHAR,\"VALUE\" VARCHAR,PRIMARY KEY(\"col_1\",\"col_2\"))"}};
        for (String[] e : expected) {
            fire(c.tableContextMenu.getItems(), e[0]);
            assertEquals(e[1], sql());
        }
        fire(((Menu) c.tableContextMenu.getItems().get(5)).getItems(), "SHOW COLUMNS");
        assertEquals("SHOW COLUMNS FROM \"CONFIG\"", sql());
        run(sql());
        assertEquals("VALUE", cell(1, 0));
        fire(c.tableContextMenu.getItems(), "SELECT");
        run(sql());
        assertEquals(11, rows());
    }
}
