package com.selsadex.mentemobile.presentationlayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.datalayer.entities.User;

/**
 * Launcher screen: it shows the app version, waits SECONDS_DELAYED seconds, then opens
 * Activity_Main when a User is stored and Activity_Login otherwise.
 */
public class Activity_Splash extends AppCompatActivity {

    private final String LOG_TAG = Activity_Splash.class.getSimpleName();
    TextView lblTesting;
    TextView lblAppVersion;
    /**
     * The delay in seconds. It is multiplied by 1000 for postDelayed, so 2 gives 2000 ms.
     */
    int SECONDS_DELAYED = 2;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        lblTesting = (TextView)findViewById(R.id.lbl_testing_environment);
        lblAppVersion = (TextView)findViewById(R.id.lbl_app_version);
        lblAppVersion.setText("v" + Helper.GetAppVersion(getApplicationContext()));

        if (Helper.TESTING_ENVIRONMENT) {
            lblTesting.setVisibility(View.VISIBLE);
            // This runs only when Helper.TESTING_ENVIRONMENT is set, on the UI thread, before the
            // delayed routing is scheduled.
            Helper.CopyDatabaseToMenteFolder();
            Log.d(LOG_TAG, "Internal database has been copied.");
        }

        //Delay for the amount of seconds specified in the SECONDS_DELAYED instance variable.
        handler.postDelayed(new Runnable() {
            // The Handler is created on the UI thread, so run() executes there and can start
            // activities directly.
            @Override
            public void run() {
                //Open and close the database once.
                DatabaseManager.GetDatabaseInstance(getApplicationContext()).OpenDatabase();
                DatabaseManager.GetDatabaseInstance(getApplicationContext()).CloseDatabase();

                //Check if a database exists and a user is stored in it.
                if (DatabaseManager.DatabaseExists(getApplicationContext()) &&
                    User.GetUser(getApplicationContext()) != null) {
                    Helper.CreateMenteFolder();

                    //If there is a User in our SQLite database, launch the Activity_Main.
                    startActivity(new Intent(Activity_Splash.this, Activity_Main.class));
                    // finish() takes the splash off the back stack, so Back from the next screen
                    // does not return here.
                    Activity_Splash.this.finish();
                }
                else {
                    //Launch the Activity_Login window to get the user's credentials.
                    startActivity(new Intent(Activity_Splash.this, Activity_Login.class));
                    Activity_Splash.this.finish();
                }

            }
        }, SECONDS_DELAYED*1000);
    }

    // Leaving the splash before the delay ends cancels the routing.
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
