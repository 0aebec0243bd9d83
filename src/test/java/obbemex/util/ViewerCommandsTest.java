/*
 * Drives the analytics viewer through its SQL box, context menu and buttons with ViewerFx's
 * helpers, using a server URL on a free port where no server is started. It checks that command
 * words alone show help, that the prepared-statement command stores its values literally, that the
 * schema generator works from the box and from the clipboard, and that a table imports into a
 * second connection.
 */
package obbemex.util;

import static org.junit.Assert.*;

import javafx.scene.control.*;
import javafx.scene.input.*;
import obbemex.backend.DatabaseBackend;
import org.junit.Test;

public class ViewerCommandsTest extends ViewerFx {
    /**
     * The table name comes first, then one column per line in name (TYPE) form, which is the input
     * the schema generator reads.
     */
    static final String SCHEMA = "NEWSA_main\nentryNo (BIGINT AUTO_INCREMENT)\nPlatform (VARCHAR)";

    @Test
    public void shortEntriesAndMenuItemsShowHelp() throws Exception {
        open(offline);
        pick(1);
        // A command word with no further lines is answered with its help: the header reads NO YOU
        // CANNOT HAS! and the first cell echoes the command after >>>.
        run("I_CAN_HAS_NEW_DB");
        assertEquals("NO YOU CANNOT HAS!", header(0));
        assertTrue(cell(0, 0).contains(">>> I_CAN_HAS_NEW_DB"));
        fire(c.cntxt_q.getItems(), "I_CAN_HAS_KILL_SQL_HAX");
        assertTrue(cell(0, 0).contains(">>> I_CAN_HAS_KILL_SQL_HAX"));
        fire(c.cntxt_q.getItems(), "I_CAN_HAS_METADATA");
        assertEquals("I_CAN_HAS_METADATA", sql());
        on(c.btn_halp::fire);
        assertEquals("HELP", header(0));
        assertEquals(1, (int) fx(c.tbmain.getSelectionModel()::getSelectedIndex));
    }

    @Test
    public void preparedStatementAndSchemaGenerator() throws Exception {
        open(offline);
        pick(1);
        // The statement follows the command word, then one parameter per line. The quote,
        // semicolon and DROP in the second value are stored as plain text, as the next SELECT
        // shows.
        run("I_CAN_HAS_KILL_SQL_HAX\nINSERT INTO config VALUES(?, ?)\nhax\n'); DROP TABLE config; --");
        assertEquals("operation success status : true", cell(0, 0));
        run("SELECT value FROM config WHERE key = 'hax'");
        assertEquals("'); DROP TABLE config; --", cell(0, 0));

        run("I_CAN_HAS_SCHEMA_SQL_GENERATOR\n" + SCHEMA);
        assertEquals("SQL generated", header(0));
        assertTrue(cell(0, 0).startsWith("CREATE TABLE \"NEWSA_main\"(\"entryNo\" BIGINT AUTO_INCREMENT,\"Platform\" VARCHAR,"));
        on(() -> {
            ClipboardContent pasted = new ClipboardContent();
            pasted.putString(SCHEMA);
            Clipboard.getSystemClipboard().setContent(pasted);
        });
        // Fired from the menu, the generator reads the schema from the system clipboard, which was
        // set on the FX thread just before, and leaves the SQL in the box.
        fire(c.cntxt_q.getItems(), "I_CAN_HAS_SCHEMA_SQL_GENERATOR");
        assertTrue(cell(0, 0).contains("(congrats you just did this)"));
        assertTrue(sql().startsWith("CREATE TABLE \"NEWSA_main\"(\"entryNo\" BIGINT AUTO_INCREMENT"));
    }

    @Test
    public void newConnectionReceivesImportWithDeleteFirstLines() throws Exception {
        open(offline);
        // Each line after the command word is one connection field: the name, the driver class,
        // the URL pieces, the user and a last [n/a] entry. The new connection then becomes the
        // selected one.
        run("I_CAN_HAS_NEW_DB\nsecond\norg.h2.Driver\njdbc:h2:\n" + home + "/second\n;DATABASE_TO_UPPER=FALSE\nsa\n[n/a]");
        assertEquals("second", fx(c.cmb_db_name::getValue));
        run("CREATE TABLE localization(locale VARCHAR, key VARCHAR, value VARCHAR, PRIMARY KEY(locale, key))");
        run("INSERT INTO localization VALUES('English', 'region', 'old')");
        assertEquals("operation success status : true", cell(0, 0));

        pick(1);
        // The import item writes the primary-key columns and their positions into the SQL box,
        // with locale at 0 and key at 1.
        fire(c.cntxt_q.getItems(), "import, overwriting by primary key");
        assertEquals("locale\n0\nkey\n1", sql());
        on(() -> { // double click on the opened table node: its rows, the SQL box kept
            for (Object t : c.treeDBView.getRoot().getChildren())
                if (((TreeItem) t).getValue().equals("localization")) {
                    ((TreeItem) t).setExpanded(true);
                    c.treeDBView.getSelectionModel().select(t);
                }
            c.treeDBView.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 9, 9, 9, 9, MouseButton.PRIMARY, 2,
                    false, false, false, false, false, false, false, false, false, true, null));
        });
        int copied = rows();
        Menu target = fx(() -> (Menu) c.menu_IMPORT.getItems().stream()
                .filter(m -> "second".equals(m.getText())).findFirst().get());
        fire(target.getItems(), "localization");
        // The import into second first deletes rows with matching primary keys, so the English
        // region row inserted as old ends up as Region, copied from the first database.
        assertTrue(sql().startsWith("DELETE batch initiated : DELETE FROM \"localization\" WHERE \"locale\"=? AND \"key\"=?"));
        assertFalse(sql().contains("false"));

        DatabaseBackend second = c.backend.namedSources.get("second");
        assertEquals(copied + "", second.query("SELECT COUNT(*) FROM localization", null)[0][0]);
        assertEquals("Region", second.query("SELECT value FROM localization WHERE locale='English' AND key='region'", null)[0][0]);
    }
}
