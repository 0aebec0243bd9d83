/*
 * Android service that starts the embedded HTTP server on a worker thread and hands it callbacks
 * for report messages, SMS and location. It then opens the server page in a browser and runs in
 * the foreground with a notification that links to the same page. It shares two static flags with
 * the launcher activity: isrunning marks that the service exists, and isinitiated marks that the
 * worker finished its steps. The browser intent and the notification both read the URL that the
 * server publishes in DSSServerNanolet.contextURL, so the server must be constructed first.
 */
package dev.velnero.dss.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import dev.velnero.nesch.app.R;

import obbemex.HTML5.DSSServerNanolet;
import obbemex.backend.GPS;
import obbemex.util.AndroidRepCopier;
import obbemex.util.AppPaths;
import obbemex.util.SMS;

public class MyServ extends Service {

    /**
     * Set in onCreate before the worker starts, and cleared in onDestroy. A launcher that sees it
     * set while isinitiated is clear shows the waiting message instead of calling startService
     * again.
     */
    public static boolean isrunning = false;

    /**
     * Set only as the worker thread's last step. Nothing in this class clears it, so it keeps its
     * value after onDestroy for as long as the process lives.
     */
    public static boolean isinitiated = false;

    public static String waitingText = "Nutrient Expert\u00AE is starting. Please wait";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed; a new
        // process starts with both flags false.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Set on the main thread before the worker starts, so a launcher opened during startup
        // already sees the service as running.
        isrunning = true;
        Toast.makeText(this, waitingText, Toast.LENGTH_LONG).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The database and the reports go to the app's own files folder.
                    AppPaths.baseDir = getFilesDir().getPath();
                    DSSServerNanolet.main_(
                            new AndroidRepCopier() {
                        @Override
                        public void toastAndOpenAndroid(String content, String type) {
                            // Reports are not opened here; only their path, with a prefix, is
                            // shown as a toast.
                            toastMes("report file:" + content);
                        }

                        @Override
                        public void toastMes(final String content) {
                            // A toast needs a looper thread, so the message is posted to the main
                            // looper and shown there. This lets toastMes be called from any
                            // thread, this worker included.
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MyServ.this, content, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    },
                            getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ?  new SMS() {
                                  @Override
                                  public boolean sendSMS(String recipients, String text) {
                                      // Returns true as soon as the messaging screen is launched,
                                      // not when a message is sent. Any exception while building
                                      // or starting the intent yields false.
                                      boolean success = false;
                                      // A trailing semicolon is appended to the recipients, e.g.
                                      // "a;b" becomes "a;b;".
                                      String address = recipients + ";";
                                      try {
                                          Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                          sendIntent.setData(Uri.parse("smsto:"));
                                          sendIntent.setType("vnd.android-dir/mms-sms");
                                          sendIntent.putExtra("address", address);
                                          sendIntent.putExtra("sms_body", text);
                                          // Required because the activity is started from a
                                          // service context.
                                          sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                          startActivity(sendIntent);
                                          success = true;
                                      }catch (Exception ex)
                                      {

                                      }
                                      return success;
                                  }
                              }: null,
                            new GPS() {
                                // Both start as "---" and keep the last coordinates obtained.
                                // getLongitude returns only what the latest getLatitude call
                                // stored, so latitude must be requested first to get a current
                                // pair.
                                String latitude = "---";
                                String longitude = "---";
                                @Override
                                public String getLatitude() {
                                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        // With an empty Criteria and enabledOnly false, the chosen
                                        // provider may be a disabled one.
                                        String provider = locationManager.getBestProvider(new Criteria(), false);
                                        System.out.println("obtaining android coords");
                                        System.out.println("provider is:" + provider);
                                    // Gives the calling thread a looper for requestSingleUpdate,
                                    // once: the dump worker calls this on every save.
                                    if (Looper.myLooper() == null) Looper.prepare();
                                        LocationListener locationListener = new LocationListener() {
                                            public void onLocationChanged(Location location) {
                                            }

                                            public void onStatusChanged(String provider, int status, Bundle extras) {
                                            }

                                            public void onProviderEnabled(String provider) {
                                            }

                                            public void onProviderDisabled(String provider) {
                                            }
                                        };
                                        locationManager.requestSingleUpdate(provider, locationListener, Looper.myLooper());
                                        // The coordinates come from this cached last fix, not from
                                        // the single update requested just before it.
                                        Location location = locationManager.getLastKnownLocation (provider);
                                        // This thread's looper never runs, so the update would
                                        // never come: the listener is released here.
                                        locationManager.removeUpdates(locationListener);
                                        // With no fix, both fields keep their previous values,
                                        // which stay "---" until a fix has been seen.
                                        if (location != null)
                                        {
                                            System.out.println("android coords obtained!");
                                            longitude = location.getLongitude() + "";
                                            latitude = location.getLatitude() + "";
                                        }else
                                        {
                                            System.out.println("android coords not obtained");
                                        }
                                        return latitude;
                                }

                                @Override
                                public String getLongitude() {
                                    return longitude;
                                }
                            }
                    );

                    // These steps run in order, and isinitiated is set last. An exception in any
                    // earlier step stops the service, so the next launch starts it again.
                    openLink();
                    setContent();
                    isinitiated = true;
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                    stopSelf();
                }
            }
        }).start();
        System.out.println("created service");
    }

    Notification notice;

    /**
     * Builds a notification that shows the server URL and reopens the browser on it when tapped,
     * then moves the service to the foreground under notification id 1. contextURL must already be
     * set; main_ sets it when it constructs the server.
     */
    public void setContent()
    {
        notice = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_logosmall)
                .setContentTitle("Nutrient Expert \u00AE")
                .setContentText(DSSServerNanolet.contextURL)
                .setContentIntent(PendingIntent.getActivity(this, 0, createBrowserIntent(), 0))
                .build();
        startForeground(1, notice);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Toast.makeText(this, " Service Started", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
        isrunning = false;
    }

    public void openLink()
    {
        Intent browserIntent = createBrowserIntent();
        startActivity(browserIntent);
    }

    /**
     * Static so that the launcher activity can build the same intent. contextURL is read at call
     * time, so the server must have been constructed before this is called.
     */
    public static Intent createBrowserIntent()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DSSServerNanolet.contextURL));
        // NEW_TASK lets the intent be started from the service as well as from an activity.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return browserIntent;
    }
}
