/*
 * Lets network calls run on the main thread, then rebuilds the session list on every resume. It
 * fetches the user's sessions with the current token and formats each one as a date followed by
 * minutes and seconds. When nothing comes back, a single message row is shown instead.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.APIRequests;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.datalayer.entities.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the user's sessions stored in the cloud: the date and the length of each.
 */
public class Activity_History extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.btn_history));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // permitAll stops StrictMode from rejecting the network request that onResume makes on the
        // main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    /**
     * Loads the list each time the screen comes to the front, so a re-login lands on the sessions.
     */
    @Override
    protected void onResume() {
        super.onResume();
        User user = User.GetUser(getApplicationContext());
        // Helper.TOKEN is read when this line runs, so a token renewed since the last visit is
        // used here.
        ArrayList<Session> sessions = APIRequests.GetSessions(user.getID(), Helper.TOKEN, getApplicationContext(), this);
        SimpleDateFormat dateFormat = new SimpleDateFormat(Helper.DATE_FORMAT_VIEW, Locale.ENGLISH);
        ArrayList<String> rows = new ArrayList<>();
        for (Session session : sessions) {
            int length = session.getSessionLength();
            // The length is in seconds. For example, 900 gives 900 / 60 = 15 and 900 % 60 = 0,
            // shown as "15:00". Lengths of 100 minutes or more print three digits, because %02d
            // only pads and never truncates.
            rows.add(dateFormat.format(session.getDateCreated()) + "   "
                    + String.format(Locale.ENGLISH, "%02d:%02d", length / 60, length % 60));
        }
        // With no sessions the adapter still has one row, so the user sees the message instead of
        // an empty list.
        if (rows.isEmpty()) {
            rows.add(getString(R.string.message_no_sessions));
        }
        ListView listSessions = (ListView) findViewById(R.id.list_sessions);
        // A new adapter is set each time, which replaces any rows left from the previous resume.
        listSessions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
