/*
 * Launcher that picks one of three actions from the service's static flags and then finishes. It
 * starts the server service when neither flag is set, shows the waiting message while the service
 * runs but is not yet initiated, and opens the server page in a browser once isinitiated is set.
 */
package dev.velnero.dss.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("creating launcher");
        if (!MyServ.isrunning && !MyServ.isinitiated) {
            startService(new Intent(this, MyServ.class));
        } else  if (MyServ.isrunning && !MyServ.isinitiated)
        {
            Toast.makeText(this, MyServ.waitingText, Toast.LENGTH_LONG).show();
        } else
        {
            openLink();
        }
        System.out.println("created launcher");
        // Every branch reaches this call, so the activity never stays on screen.
        finish();
    }

    public void openLink()
    {
        Intent browserIntent = MyServ.createBrowserIntent();
        startActivity(browserIntent);
    }
}
