/*
 * Base class for the viewer tests. It starts the JavaFX platform in @BeforeClass, opens the viewer
 * in a new stage whenever a test calls open, and reaches its controller through a button handler.
 * Every read or action goes through fx, which runs it on the FX thread and waits for the result.
 * Native file dialogs are answered by a second JVM that pastes a path with java.awt.Robot, because
 * the FX thread is blocked while a dialog is open.
 */
package obbemex.util;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import obbemex.backend.BackendContext;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * The viewer loaded by loadView, shown in a window (Xvfb), each step run on the JavaFX thread.
 */
abstract class ViewerFx {
    static String home, offline;
    Stage stage;
    DataAnalyticsController c;

    @BeforeClass
    public static void startFx() throws Exception {
        // The temp directory becomes the app base directory for every test in the class, and
        // offline is an analytics URL on a free port where no server is started.
        home = Files.createTempDirectory("viewer").toString();
        AppPaths.baseDir = home;
        offline = "http://localhost:" + AppHelper.findFreePort(9700) + "/dssAnalytics";
        CountDownLatch up = new CountDownLatch(1);
        Platform.startup(up::countDown);
        up.await();
        // Implicit exit is off, so hiding the last stage after a test does not stop the FX runtime
        // before the next test opens its stage.
        Platform.setImplicitExit(false);
    }

    @After
    public void closeWindow() throws Exception {
        if (stage != null) on(stage::hide);
    }

    /**
     * Runs the step on the FX thread and blocks the test thread for up to 90 s; an exception
     * thrown in the step comes back from get wrapped in an ExecutionException.
     */
    static <T> T fx(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<>(step);
        Platform.runLater(task);
        return task.get(90, TimeUnit.SECONDS);
    }

    static void on(Runnable step) throws Exception {
        fx(Executors.callable(step));
    }

    static DataAnalyticsController controllerOf(VBox view) {
        // The controller is reached through the second tab's #btn_csvExport button, whose
        // ExportTablesHandler holds it in its controller field.
        Node export = ((TabPane) view.getChildren().get(0)).getTabs().get(1).getContent().lookup("#btn_csvExport");
        return ((ExportTablesHandler) ((Button) export).getOnAction()).controller;
    }

    /** A container with no sheets or services of its own. */
    static BackendContext bareContext() {
        return new BackendContext() {
            public void initSheets() {}
            public String[] handleRequest(ParamMap params) { return null; }
            public void initServices() {}
            public void releaseServices() {}
            protected void setDefaultSettings() {}
            public void saveLocalData() {}
        };
    }

    void open(String serverUrl) throws Exception {
        // Set before loadView runs, so the view is built while this URL is in place.
        DataAnalyticsController.serverUrl = serverUrl;
        c = fx(() -> {
            VBox view = DataAnalyticsController.loadView();
            stage = new Stage();
            stage.setScene(new Scene(view));
            stage.show();
            return controllerOf(view);
        });
    }

    void pick(int db) throws Exception {
        on(() -> c.cmb_db_name.getSelectionModel().select(db));
    }

    void run(String sql) throws Exception {
        on(() -> { c.txt_sql.setText(sql); c.btn_go.fire(); });
    }

    static void fire(List<MenuItem> items, String text) throws Exception {
        // Every item with exactly this text fires; if none matches, nothing happens and no error
        // is raised.
        on(() -> items.stream().filter(i -> text.equals(i.getText())).forEach(MenuItem::fire));
    }

    TableColumn column(int col) {
        return (TableColumn) c.tbl_result.getColumns().get(col);
    }

    String cell(int row, int col) throws Exception {
        return fx(() -> (String) column(col).getCellData(row));
    }

    String header(int col) throws Exception {
        return fx(() -> column(col).getText());
    }

    int rows() throws Exception {
        return fx(() -> c.tbl_result.getItems().size());
    }

    String sql() throws Exception {
        return fx(c.txt_sql::getText);
    }

    /**
     * Pastes the path into the native file dialog (once it covers the black screen) and presses
     * Enter, from a second JVM: the JavaFX thread waits in the dialog. With no window manager the
     * keys go to the window under the pointer: no window of the program may hold the focus.
     */
    static void answerDialog(String path, boolean save) throws Exception {
        // The pause lets the dialog start opening before the helper JVM starts, and the helper
        // then waits for the screen under the pointer to change.
        Thread.sleep(500);
        // Starts main below with the same class path, passing the path and the save flag; the test
        // waits for it for at most 60 s.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                ViewerFx.class.getName(), path, save + "").inheritIO().start().waitFor(60, TimeUnit.SECONDS);
    }

    /**
     * All keys are pressed in order and then released, so VK_CONTROL with a letter acts as one
     * shortcut; the delay gives the dialog time to react.
     */
    static void keys(Robot robot, int... codes) {
        for (int code : codes) robot.keyPress(code);
        for (int code : codes) robot.keyRelease(code);
        robot.delay(700);
    }

    public static void main(String[] args) throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(args[0]), null);
        Robot robot = new Robot();
        robot.mouseMove(500, 400);
        // Polls for up to 300 × 100 ms until the pixel under the pointer is no longer opaque
        // black, which happens once a window covers it.
        for (int i = 0; i < 300 && robot.getPixelColor(500, 400).getRGB() == 0xFF000000; i++) robot.delay(100);
        robot.delay(1000);
        // Save dialogs get Ctrl+A and open dialogs get Ctrl+L; then Ctrl+V pastes the path and
        // Enter confirms.
        keys(robot, KeyEvent.VK_CONTROL, Boolean.parseBoolean(args[1]) ? KeyEvent.VK_A : KeyEvent.VK_L);
        keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
        keys(robot, KeyEvent.VK_ENTER);
    }
}
