/*
 * Starts the analytics server stub once for the class on a free port, seeds it with three settings
 * rows, and checks that the viewer lists its DSS entries and stored queries and draws their
 * results in each visualizer. A second test opens the viewer against the offline address and
 * expects disabled controls and a message. A third opens the viewer through the pnlAdmin command.
 * The stub's in-memory database is shared by all tests and closed after the class.
 */
package obbemex.util;

import static org.junit.Assert.*;

import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.chart.*;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import obbemex.backend.BackendContext;
import obbemex.stub.AnalyticsServerStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ViewerServerTest extends ViewerFx {
    /**
     * Set once in startServer and shared by every test in the class.
     */
    static AnalyticsServerStub server;
    static String online;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = AppHelper.findFreePort(9600);
        server = AnalyticsServerStub.launch(port);
        // The stub answers only paths that start with /dssAnalytics.
        online = "http://localhost:" + port + "/dssAnalytics";
        // Regions come out as north 2 and south 1, and seasons as dry 2 and wet 1, so each stored
        // query groups into two rows.
        server.db.execute("INSERT INTO NESCH_settings VALUES ('1', 'north', 'x', 'wet'), ('2', 'south', 'x', 'dry'), ('3', 'north', 'x', 'dry')", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The first child is read straight after the selection, so the new visualizer must already be
     * in place when select returns.
     */
    Node visualize(String kind) throws Exception {
        return fx(() -> {
            c.cmb_vvisualizer.getSelectionModel().select(kind);
            return c.vbxvisualizer.getChildren().get(0);
        });
    }

    @Test
    public void onlineServerListsDssQueriesAndVisualizes() throws Exception {
        open(online);
        assertEquals("ONLINE", DataAnalyticsController.serverStatus);
        assertEquals("[NESCH]", fx(c.cmb_vdss.getItems()::toString));
        assertEquals("[sessions per region, sessions per growing season]", fx(c.cmb_vqry.getItems()::toString));
        PieChart pie = (PieChart) fx(() -> c.vbxvisualizer.getChildren().get(0));
        assertEquals("Sessions per region", pie.getTitle());
        assertEquals(2, pie.getData().size());
        assertEquals(2, ((BarChart) visualize("bar graph")).getData().size());
        // The line chart holds one series, here with one point per region.
        assertEquals(2, ((LineChart<?, ?>) visualize("line graph")).getData().get(0).getData().size());
        assertEquals(2, ((TableView) visualize("raw data")).getItems().size());

        on(() -> c.cmb_vqry.getSelectionModel().select(1));
        // Picking the second query switches to the visualizer stored with it, bar graph.
        assertEquals("bar graph", fx(c.cmb_vvisualizer::getValue));
        assertEquals("Sessions per growing season", ((BarChart) visualize("bar graph")).getTitle());

        // the server's own tables, and statements run there
        assertTrue(fx(() -> c.treeDBView.getRoot().getChildren().toString()).contains("PREP_STMNTS"));
        run("I_CAN_HAS_KILL_SQL_HAX\nINSERT INTO NE_LIST VALUES(?)\nNEWSA");
        assertEquals("operation success status : true", cell(0, 0));
        run("SELECT name FROM NE_LIST ORDER BY name");
        // NEWSA sorts after the seeded NESCH, so it is the second row.
        assertEquals("NEWSA", cell(1, 0));
    }

    @Test
    public void offlineServerIsReportedUnavailable() throws Exception {
        open(offline);
        assertEquals("OFFLINE", DataAnalyticsController.serverStatus);
        assertEquals("service unavailable, server is [OFFLINE] close settings and try again later",
                fx(() -> ((Label) c.vbxvisualizer.getChildren().get(0)).getText()));
        assertTrue(fx(() -> c.cmb_vdss.isDisabled() && c.cmb_vqry.isDisabled()));
    }

    @Test
    public void pnlAdminCommandOpensViewerWindow() throws Exception {
        BackendContext container = bareContext();
        container.put("server", online);
        HashMap<String, String[]> request = new HashMap<>();
        request.put("cmd", new String[]{"pnlAdmin"});
        request.put("p", new String[]{""});
        container.handleCommand(new ParamMap(request));

        Window viewer = null;
        // Polls for about ten seconds for a window whose root is a VBox, which is taken to be the
        // viewer.
        for (int i = 0; i < 100 && viewer == null; i++, Thread.sleep(100))
            viewer = fx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof VBox).findFirst().orElse(null));
        // Later assertions read this viewer, so c is pointed at its controller.
        c = controllerOf((VBox) viewer.getScene().getRoot());
        assertTrue(viewer.isShowing());
        assertEquals(online, DataAnalyticsController.serverUrl);
        assertEquals("NESCH", fx(() -> c.cmb_vdss.getItems().get(0)));
        // The viewer is hidden so that its window does not stay open during other tests.
        on(viewer::hide);
    }
}
