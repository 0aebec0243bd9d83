/*
 * Exports a query result to CSV through the native save dialog, opens that file again as a table,
 * and checks the fields that replace empty or matching cells in the result.
 */
package obbemex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;
import org.junit.Test;

public class ViewerFilesTest extends ViewerFx {
    static {
        // saveReport then opens the file with java.awt.Desktop, which hangs without a desktop session
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    public void resultExportsAsCsvAndCsvFileOpens() throws Exception {
        open(offline);
        pick(1);
        run("SELECT key, value FROM config WHERE key IN ('weight', 'area') ORDER BY key");
        on(stage::hide); // see answerDialog
        File csv = new File(home, "result.csv");
        Platform.runLater(c.btn_csvExport::fire);
        answerDialog(csv.getPath(), true);
        // The file is written after the dialog closes, so the test polls it for up to ten seconds
        // (100 × 100 ms) before reading.
        for (int i = 0; i < 100 && csv.length() == 0; i++) Thread.sleep(100);
        // Lines end with CRLF, and the rows follow the ORDER BY key.
        assertEquals("key,value\r\narea,ha\r\nweight,kg\r\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));

        run("SHOW TABLES");
        Platform.runLater(c::openCSV);
        answerDialog(csv.getPath(), false);
        assertEquals("CSV", header(0));
        // The header line is read as a data row, so the two config rows follow it and weight's kg
        // sits in row 2.
        assertEquals(3, rows());
        assertEquals("kg", cell(2, 1));
    }

    @Test
    public void emptyOrGivenValuesAreReplaced() throws Exception {
        open(offline);
        pick(1);
        run("SELECT key, NULL AS note FROM config WHERE key IN ('weight', 'area') ORDER BY key");
        // An empty search text targets empty cells, so both NULL notes become none; a text such as
        // area replaces the cells that match it.
        on(() -> { c.txt_replace.setText(""); c.txt_replacer.setText("none"); c.btn_replaceCrapData(); });
        assertEquals("note", header(1));
        assertEquals("none", cell(0, 1));
        assertEquals("none", cell(1, 1));
        on(() -> { c.txt_replace.setText("area"); c.txt_replacer.setText("surface"); c.btn_replaceCrapData(); });
        assertEquals("surface", cell(0, 0));
        on(c::clearReplacer);
        assertEquals("", fx(() -> c.txt_replace.getText() + c.txt_replacer.getText()));
    }
}
