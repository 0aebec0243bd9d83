/*
 * Drives the JavaFX launcher. It starts the toolkit once, builds Main_'s window, clicks its start
 * button and waits for the address link. onFx runs each step on the FX thread and waits for its
 * result, so the scene graph is only touched there. The test then fetches the linked page and
 * checks that a second click adds nothing.
 */
package obbemex.HTML5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import obbemex.util.UiHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The launcher's job: its button starts the server and shows the address, which answers the page.
 * Closing the window calls System.exit, so that part is not run here.
 */
public class MainLauncherTest {

    @BeforeClass
    public static void startToolkit() throws Exception {
        // Set before the app is built, to a fresh temporary directory.
        System.setProperty("nesch.home", Files.createTempDirectory("nesch-launch").toString());
        CountDownLatch up = new CountDownLatch(1);
        // Platform.startup may be called only once per JVM; the latch waits until the toolkit is
        // running.
        Platform.startup(up::countDown);
        assertTrue(up.await(30, TimeUnit.SECONDS));
    }

    /**
     * Runs call on the FX thread. get rethrows any failure and gives up after 30 s.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Fires one primary-button click with a click count of 1. It returns Void so it fits onFx.
     */
    static Void click(Button button) {
        Event.fireEvent(button, new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null));
        return null;
    }

    static Hyperlink[] links(VBox rows) {
        return rows.getChildren().stream().filter(n -> n instanceof Hyperlink).toArray(Hyperlink[]::new);
    }

    @Test
    public void buttonStartsServerOnceAndLinksItsPage() throws Exception {
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            new Main_().start(s);
            return s;
        });
        assertSame(stage, Main_.stg);
        VBox rows = (VBox) stage.getScene().getRoot();
        Button button = (Button) rows.getChildren().get(0);
        // A second button set up the same way supplies the expected label, so the test does not
        // hard-code the text.
        Button started = new Button();
        UiHelper.setupStartButton(started, new VBox(), null);
        assertEquals(started.getText(), button.getText());

        onFx(() -> click(button));
        Hyperlink[] shown = new Hyperlink[0];
        // Polls every 200 ms for up to two minutes until a link appears.
        for (long end = System.currentTimeMillis() + 120000; shown.length == 0 && System.currentTimeMillis() < end; )
        {
            Thread.sleep(200);
            shown = onFx(() -> links(rows));
        }
        assertEquals(1, shown.length);
        String url = shown[0].getText();
        assertEquals(UiHelper.lastPath, url);
        assertTrue(url, url.matches("http://localhost:\\d+/NESCH"));
        // The button stays disabled once the start has run.
        assertTrue(onFx(button::isDisabled));

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, con.getResponseCode());
        String page = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("id=\"inputs\"") && page.contains("name=\"grow_season\""));

        // A second click starts nothing and adds no second link.
        onFx(() -> click(button));
        // One second is allowed for any second start to add a link.
        Thread.sleep(1000);
        assertEquals(1, onFx(() -> links(rows)).length);
    }
}
