/*
 * Starts the desktop server once through DSSServerNanolet.main and checks its HTTP answers: the
 * page, static resources, sub requests echoed as labelled rows, the language switch, the report
 * download and the Excel command. The output main prints while starting is captured, so the
 * printed URL can be checked. All tests share the one server and container, so the language test
 * switches back to English and the report test clears the copier in finally blocks.
 */
package obbemex.HTML5;

import obbemex.backend.BackendContext;
import obbemex.util.AndroidRepCopier;
import obbemex.util.AppHelper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;

/**
 * The page and its requests through HTTP on the real server and container.
 */
public class DSSServerTest {
    /**
     * Everything main printed while starting.
     */
    static String printed;

    @BeforeClass
    public static void start() {
        // xcl opens the saved workbook with AWT's Desktop; headless, that fails at once instead of
        // opening a viewer from the JavaFX thread.
        System.setProperty("java.awt.headless", "true");
        // System.out is swapped only around main and restored in finally, so a failed start still
        // leaves the normal console in place.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            DSSServerNanolet.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        printed = captured.toString();
    }

    /** {status, content type, body, content disposition} */
    static String[] get(String path) throws Exception {
        // Removing /NESCH from contextURL gives the server root, so path carries /NESCH for the
        // page and a bare file name for resources.
        HttpURLConnection c = (HttpURLConnection) new URL(DSSServerNanolet.contextURL.replace("/NESCH", "") + path).openConnection();
        int status = c.getResponseCode();
        // For a status of 400 or more, getInputStream throws, so the body comes from the error
        // stream; if that is null the body is empty.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{"" + status, c.getContentType(), body, c.getHeaderField("Content-Disposition")};
    }

    @Test
    public void startsOnAFreePortPrintsTheUrlAndLeavesTheNextPortToASecondInstance() throws Exception {
        assertTrue(DSSServerNanolet.contextURL, DSSServerNanolet.contextURL.matches("http://localhost:\\d+/NESCH"));
        int port = new URL(DSSServerNanolet.contextURL).getPort();
        // 9001 is the lowest port accepted. A later findFreePort(9001) must land above the taken
        // port, so a second instance would not collide with this one.
        assertTrue(port >= 9001);
        assertTrue(printed.contains(DSSServerNanolet.contextURL));
        assertTrue(AppHelper.findFreePort(9001) > port);
    }

    @Test
    public void pageComesWithAVersionedScript() throws Exception {
        String[] page = get("/NESCH");
        assertEquals("200", page[0]);
        // (?s) lets .* match across newlines; the script reference must carry a numeric ?v= value.
        assertTrue(page[2].matches("(?s).*DRYcode\\.js\\?v=\\d+.*"));
        assertTrue(page[2].contains("lockey=\"region\""));
    }

    @Test
    public void resourcesComeWithTheirMimeTypeAndUnknownOnesEmpty() throws Exception {
        String[] script = get("/DRYcode.js");
        assertEquals("application/javascript", script[1]);
        assertTrue(script[2].contains("function"));
        assertEquals("text/html", get("/HTML5res/ferttable.html")[1]);
        // A missing file and an unknown extension both give an empty body.
        assertEquals("", get("/missing.js")[2]);
        assertEquals("", get("/DRYcode.unknown")[2]);
    }

    @Test
    public void otherOrNoTypeAnswersEmpty() throws Exception {
        // type=other and a request with no type both answer 200 with an empty body.
        for (String query : new String[]{"type=other&p=x", "p=x"}) {
            String[] other = get("/NESCH?" + query);
            assertEquals("200", other[0]);
            assertEquals("", other[2]);
        }
    }

    @Test
    public void submittedValuesComeBackWithTheirLabels() throws Exception {
        // %20 decodes to a space. grow_season appears although it was not sent, so the table lists
        // fields beyond those submitted.
        String body = get("/NESCH?type=sub&p=region&p=Hebei%20plain&p=currentNM_FieldSizeHa&p=2.5")[2];
        assertTrue(body, body.contains("<td lockey=\"region\">Region</td><td>Hebei plain</td>"));
        assertTrue(body.contains("<td lockey=\"currentNM_FieldSizeHa\">Field size</td><td>2.5</td>"));
        assertTrue(body.contains("lockey=\"grow_season\""));
    }

    @Test
    public void anEmptyValueIsShownEmpty() throws Exception {
        // An empty value still gives the row, with an empty value cell.
        String body = get("/NESCH?type=sub&p=province&p=")[2];
        assertTrue(body, body.contains("<td lockey=\"province\">Province</td><td></td>"));
    }

    @Test
    public void languageSwitchTranslatesTheLabelsAndThePage() throws Exception {
        // The language setting stays on the shared container and also changes later page loads,
        // hence the reset to English in finally.
        try {
            String body = get("/NESCH?type=sub&p=language&p=Chinese&p=region&p=North")[2];
            assertTrue(body, body.contains("<td lockey=\"region\">区域</td><td>North</td>"));
            assertTrue(get("/NESCH")[2].contains("lockey=\"submit\">提交<"));
        } finally {
            get("/NESCH?type=sub&p=language&p=English");
        }
        assertTrue(get("/NESCH")[2].contains("lockey=\"submit\">Submit<"));
    }

    @Test
    public void reportIsAWholeDocumentSentAsDownloadAndSavedThroughTheCopier() throws Exception {
        final String[] saved = new String[1];
        // The copier only records the path it is given. The saved file must then hold exactly the
        // bytes that were served.
        BackendContext.reportCopier = new AndroidRepCopier() {
            public void toastAndOpenAndroid(String path, String reportsDir) { saved[0] = path; }
            public void toastMes(String message) { saved[0] = message; }
        };
        try {
            String[] report = get("/NESCH?type=sub&report=1&p=grow_season&p=Spring");
            // A Content-Disposition of attachment makes the browser download the report instead of
            // showing it.
            assertTrue(report[3].startsWith("attachment"));
            assertTrue(report[2].startsWith("<!DOCTYPE html>"));
            assertTrue(report[2].contains("<td>Spring</td>") && report[2].endsWith("</html>"));
            assertEquals(report[2], new String(Files.readAllBytes(Paths.get(saved[0])), StandardCharsets.UTF_8));
        } finally {
            BackendContext.reportCopier = null;
        }
    }

    @Test
    public void excelCommandWritesTheWorkbook() throws Exception {
        // The workbook is written to xcl.xls in the working directory. Any old copy is deleted
        // first, so a leftover file cannot pass the test.
        File xcl = new File("xcl.xls");
        xcl.delete();
        String[] answer = get("/NESCH?type=cmd&cmd=xcl&p=");
        assertEquals("", answer[2]);
        // The command answers at once and the file is written later. The test waits up to 20 s for
        // a non-empty file, then 500 ms more so the write can finish before reading.
        for (int i = 0; i < 200 && xcl.length() == 0; i++) Thread.sleep(100);
        Thread.sleep(500);
        try (FileInputStream in = new FileInputStream(xcl)) {
            assertNotNull(new HSSFWorkbook(in).getSheet("java DSS"));
        } finally {
            xcl.delete();
        }
    }
}
