/*
 * Runs MainActivity and MyServ under Robolectric and talks to the real server they start over
 * HTTP. launch sets MyServ's static isrunning and isinitiated flags before creating the activity,
 * so each test picks which of its cases the activity takes. The one service test waits for the
 * server thread and then checks, in order, the hooks the Android host gives the backend: browser
 * intent, foreground notification, report saving, SMS, GPS and the analytics dump worker. Static
 * state carries from step to step, so that order matters.
 */
package dev.velnero.dss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import dev.velnero.nesch.app.R;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import obbemex.HTML5.DSSServerNanolet;
import obbemex.backend.BackendContext;
import obbemex.backend.DataSourceRegistry;
import obbemex.util.AppHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity and MyServ under Robolectric, with this app's manifest and resources (aapt-built).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHostTest {

    /**
     * Its shadow records the services and activities started, and the assertions read them from
     * there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The flags are static and are set before create, which decides what onCreate does; the
     * activity is only created, not resumed.
     */
    private Activity launch(boolean running, boolean initiated) {
        MyServ.isrunning = running;
        MyServ.isinitiated = initiated;
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @Test
    public void launchWithNothingStartedStartsTheServiceAndFinishes() {
        Activity activity = launch(false, false);
        // With both flags false, the activity must start MyServ and finish.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyServ.class.getName(), service.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWhileStartingShowsTheWaitText() {
        // Running but not initiated means a start is in progress: the activity shows only the wait
        // toast and starts no service and no browser.
        Activity activity = launch(true, false);
        assertEquals(MyServ.waitingText, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /** One service start per process (the server's port and the flags are static), so one test walks it. */
    @Test
    public void serviceStartsTheServerAndServesTheAndroidHooks() throws Exception {
        // Telephony and the location permissions are set before the service is created, so the SMS
        // and GPS steps below have them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both flags are reset, since the other tests in this class set them.
        MyServ.isrunning = MyServ.isinitiated = false;
        MyServ service = Robolectric.buildService(MyServ.class).create().get();
        assertEquals(MyServ.waitingText, ShadowToast.getTextOfLatestToast());
        // Up to 1200 rounds of 100 ms, about two minutes. The main looper is idled each round so
        // work posted to it can run while the server thread starts.
        for (int i = 0; i < 1200 && !MyServ.isinitiated; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("server thread did not finish starting", MyServ.isinitiated);

        // the server answers the page
        String url = DSSServerNanolet.contextURL;
        assertTrue(url.matches("http://localhost:\\d+/NESCH"));
        assertTrue(get(url).contains("DRYcode.js?v="));

        // the browser intent with the server's URL, and the foreground notification
        assertBrowserIntent(shadowOf(app).getNextStartedActivity(), url);
        // The foreground notification must have id 1, the app's small icon and the server URL as
        // its text.
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notice);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_stat_logosmall, notice.getSmallIcon().getResId());
        assertEquals(url, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // launching after the start opens the link
        assertTrue(launch(true, true).isFinishing());
        assertBrowserIntent(shadowOf(app).getNextStartedActivity(), url);

        // a report saved through the container reaches toastAndOpenAndroid
        String report = get(url + "?type=sub&p=fieldSize&p=2&report=1");
        // The report toast is posted to the main looper, so the looper is idled before the toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("report file:"));
        // The toast text after the report file: prefix is the saved path. The file must sit in
        // files/report and hold exactly the body the server returned.
        File saved = new File(toast.substring("report file:".length()));
        assertEquals(new File(app.getFilesDir(), "report"), saved.getParentFile());
        assertTrue(new File(app.getFilesDir(), "NESCH.mv.db").exists());
        assertEquals(report, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // SMS: the compose screen with the numbers and the text
        assertTrue(BackendContext.sms.sendSMS("0917111;0918222", "apply 50 kg urea"));
        // Opening the SMS screen is a VIEW intent with the sms MIME type. The address list comes
        // back with a semicolon after the last number.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0917111;0918222;", sms.getStringExtra("address"));
        assertEquals("apply 50 kg urea", sms.getStringExtra("sms_body"));

        // GPS: "---" until a location is known, then the last known one
        assertEquals("---", latitude());
        assertEquals("---", BackendContext.gps.getLongitude());
        LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // The provider comes from getBestProvider, so the simulated fix is on a provider that
        // LocationManager offers.
        Location here = new Location(lm.getBestProvider(new Criteria(), false));
        here.setLatitude(14.5);
        here.setLongitude(121.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // Once a location is known, both values are given as their decimal text.
        assertEquals("14.5", latitude());
        assertEquals("121.25", BackendContext.gps.getLongitude());

        // two sessions that pass the save gate, the dump worker woken after each as its timer
        // would: each stores its NESCH_geoTag row on the worker's thread, which goes on
        Thread worker = null;
        // The worker is found as the last thread whose stack trace mentions AnalyticsDumpWorker.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (Arrays.toString(t.getStackTrace()).contains("AnalyticsDumpWorker")) worker = t;
        // A separate backend on the default database does the counting. The count taken before the
        // sessions is the baseline, so rows from earlier runs do not matter.
        DataSourceRegistry local = AppHelper.createDefaultBackend();
        int stored = geoTagRows(local);
        for (int session = 1; session <= 2; session++) {
            get(url + "?type=sub&p=region&p=North+" + session + "&p=province&p=Hebei&p=grow_season&p=Summer"
                    + "&p=currentNM_FieldSizeHa&p=2&p=currentNM_fertKg&p=100&p=currentNM_YieldAtMC&p=7&p=ssnm_attainableYield&p=9");
            worker.interrupt();
            // Waits up to 60 s for the count to reach baseline plus the session number; for
            // example, a baseline of 3 expects 4, then 5.
            for (int i = 0; i < 600 && geoTagRows(local) < stored + session; i++) Thread.sleep(100);
            assertEquals(stored + session, geoTagRows(local));
        }
        // The worker must still be alive after the interrupts.
        assertTrue(worker.isAlive());
    }

    private static int geoTagRows(DataSourceRegistry local) {
        // Counts geo tag rows whose latitude column is 14.5, the location simulated above.
        String[][] rows = local.query("SELECT \"col_2\" FROM \"NESCH_geoTag\" WHERE \"col_2\"=?", new Object[]{"14.5"});
        return rows.length;
    }

    private static void assertBrowserIntent(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as the service.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** getLatitude prepares a looper for the calling thread, as the server's request threads are. */
    private static String latitude() throws InterruptedException {
        // The one-element array carries the result out of the lambda. join waits at most 20 s, and
        // null is returned if the thread has not finished by then.
        String[] got = new String[1];
        Thread t = new Thread(() -> got[0] = BackendContext.gps.getLatitude());
        t.start();
        t.join(20000);
        return got[0];
    }

    private static String get(String url) throws Exception {
        // Reads the whole answer as UTF-8; openStream throws on an HTTP error status.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
