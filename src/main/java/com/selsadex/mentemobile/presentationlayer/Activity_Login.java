/*
 * The click handler checks the fields, then connectivity, then calls the login API. It fetches the
 * user only after a successful login. Only a fully successful login stores the user and creates
 * the app folder, so any failure leaves local data untouched. The two intent extras decide whether
 * Main is opened or the activity below is shown again.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.APIRequests;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.datalayer.entities.Authorisation;
import com.selsadex.mentemobile.datalayer.entities.User;

/**
 * Takes the user's credentials, logs in, stores the user with the typed password, then opens
 * Activity_Main. When Helper.SendUnauthorisedToLogin opened it from a screen other than the
 * splash (ReAuthorising and not FromSplash), it finishes back to that screen instead.
 */
public class Activity_Login extends AppCompatActivity {

    EditText txtUsername;
    EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.mente));

        // As in Fragment_Home, the API requests run on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        txtUsername = (EditText) findViewById(R.id.txt_username);
        txtPassword = (EditText) findViewById(R.id.txt_password);
        Button btnLogIn = (Button) findViewById(R.id.btn_log_in);
        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogIn();
            }
        });
    }

    private void LogIn() {
        // Only the username is trimmed. A password with leading or trailing spaces is sent exactly
        // as typed.
        String username = txtUsername.getText().toString().trim();
        String password = txtPassword.getText().toString();
        // The empty-field check runs before the connectivity check, and both return before any
        // request is sent.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.message_all_fields_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Helper.isInternetAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.message_internet_connection_required, Toast.LENGTH_SHORT).show();
            return;
        }

        Authorisation authorisation = APIRequests.LogIn(username, password, this, getApplicationContext());
        // GetUser runs only when LogIn returned an authorisation. It reads Helper.TOKEN after
        // LogIn has finished.
        User user = authorisation == null ? null
                : APIRequests.GetUser(authorisation.getUserID(), Helper.TOKEN, getApplicationContext(), this);
        // A refused login and a failed user fetch show the same message.
        if (user == null) {
            Toast.makeText(getApplicationContext(), R.string.message_login_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The API never returns the password, so the typed one is kept for re-authorising.
        user.setPassword(password);
        // The user is stored before any navigation, so the next screen can read it through
        // User.GetUser.
        User.InsertUser(getApplicationContext(), user);
        Helper.CreateMenteFolder();

        boolean reAuthorising = getIntent().getBooleanExtra("ReAuthorising", false);
        boolean fromSplash = getIntent().getBooleanExtra("FromSplash", false);
        // With no extras, or when coming from the splash screen, Main is opened. When
        // re-authorising from any other screen, only finish runs, which returns to the screen that
        // sent the user here.
        if (!reAuthorising || fromSplash) {
            startActivity(new Intent(this, Activity_Main.class));
        }
        finish();
    }
}
