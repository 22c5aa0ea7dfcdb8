/*
 * Runs the home screen: it shows the signed-in user's name and wires four buttons for configuring
 * a device, synchronising data, opening history and starting or resuming a session. When the view
 * is created, and again from the sync button, checkTC refreshes the user from the server. It then
 * either runs SynchroniseData in the background or first asks the user to accept, read or decline
 * the terms, and declining runs LogOut. Starting a session picks a stored device, decides from
 * server and local records whether a session was already done today, stores a new local session
 * and opens diagnostic check or calibration depending on the device type. While resumed, a
 * broadcast receiver listens for UDP service packets, and session packets from a known device
 * switch the start button to resume mode until two seconds pass without another session packet.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.APIRequests;
import com.selsadex.mentemobile.businesslayer.DataSynchronisation;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.PacketType;
import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.datalayer.entities.TermsAndConditions;
import com.selsadex.mentemobile.datalayer.entities.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Fragment_Home extends Fragment {

    private static final String LOG_TAG  = "Fragment_Home";
    /**
     * Root view, kept so that checkTC and SynchroniseData.onPostExecute can read the user and the
     * name label after onCreateView has returned.
     */
    View homeView;
    /**
     * Loaded from local storage in onCreateView and replaced in checkTC after the server refresh;
     * its ID keys every session query and every new session.
     */
    User user;
    /**
     * Serial of the device most recently chosen, empty until a choice is made; nested dialog
     * handlers read it after the outer click handler has returned, and it is passed on under the
     * MenteSSID extra.
     */
    String menteSSID = "";
    ImageButton btn_configure;
    ImageButton btn_synchronise;
    ImageButton btn_history;
    Button btn_start_session;
    /**
     * Recomputed before every session start; it is a field so the nested anonymous click handlers
     * can assign it, which a local variable captured by them could not allow.
     */
    boolean isFirstSessionOfTheDay = true;
    /**
     * Shared by LogOut and SynchroniseData: each onPreExecute overwrites it and each onPostExecute
     * dismisses whatever dialog it holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Set while the terms are open in a browser; it makes onResume call checkTC again and lets
     * checkTC pass its guard although synchronisingInProgress is still set from the first attempt.
     */
    private boolean readingTermsAndConditions = false;
    /**
     * Set when checkTC proceeds; while it is set, checkTC does nothing unless the user is
     * returning from reading the terms.
     */
    private boolean synchronisingInProgress = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the framework attaches the view returned from onCreateView
        // to the container itself.
        homeView = inflater.inflate(R.layout.activity_home, container, false);
        TextView lbl_name = (TextView) homeView.findViewById(R.id.lbl_name);
        // A stored user is required here, since its name is used on the next line without a null
        // check.
        user = User.GetUser(homeView.getContext());
        lbl_name.setText(user.getName() + " " + user.getSurname());
        btn_configure = (ImageButton) homeView.findViewById(R.id.btn_configure);
        btn_synchronise = (ImageButton) homeView.findViewById(R.id.btn_synchronise);
        btn_history = (ImageButton) homeView.findViewById(R.id.btn_history);
        btn_start_session = (Button) homeView.findViewById(R.id.btn_start_session);
        // Lifts all thread restrictions for the main thread, where the click handlers, dialog
        // buttons and onPostExecute make synchronous network calls; without it those calls would
        // raise NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Runs before the listeners are set; with a connection it shows the terms dialog or starts
        // a synchronisation straight away.
        checkTC();

        // Called again after every synchronisation; setOnClickListener replaces the previous
        // listener, so buttons never gain duplicate handlers.
        configureListeners();

        return homeView;
    }

    /**
     * Binds the four home buttons; every handler runs on the main thread and reads fresh device
     * and session data when clicked rather than caching it.
     */
    void configureListeners(){
        btn_configure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only devices of the MENTE_3 type are offered for configuration, unlike the start
                // button, which lists every stored device.
                ArrayList<Device> listDevices = Device.GetDevicesSerialNumber
                        (getActivity().getApplicationContext(), Helper.MENTE_3_DEVICE_TYPE);
                // With no MENTE_3 device a snackbar is shown and no activity starts.
                if (listDevices.size() == 0){
                    Snackbar.make(btn_configure, R.string.message_not_mente3_to_configure,
                            Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else{
                    if(listDevices.size() > 1){
                        ArrayList<String> serialNumbers = new ArrayList<>();
                        for (Device device : listDevices){
                            serialNumbers.add(device.getSerialNumber());
                        }
                        // The chooser shows serials in the same order as serialNumbers, so the
                        // tapped index maps back to one device.
                        new AlertDialog.Builder(getActivity()).setTitle(
                                getString(R.string.list_item_select_serial_number))
                                .setItems(serialNumbers.toArray(new String[serialNumbers.size()]),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ListView lw = ((AlertDialog)dialog).getListView();
                                                // Reading the adapter item at the tapped index gives
                                                // the same string as serialNumbers.get(which).
                                                menteSSID = lw.getAdapter().getItem(which).toString();
                                                Intent intent = new Intent(getActivity(),
                                                        Activity_Configuration.class);
                                                intent.putExtra("MenteSSID", menteSSID);
                                                startActivity(intent);
                                            }
                                        }).show();
                    }else{
                        // Exactly one device skips the chooser and opens configuration directly.
                        menteSSID = listDevices.get(0).getSerialNumber();
                        Intent intent = new Intent(getActivity(),
                                Activity_Configuration.class);
                        intent.putExtra("MenteSSID", menteSSID);
                        startActivity(intent);
                    }
                }
            }
        });

        btn_synchronise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkTC tests connectivity again itself; this check exists to show the snackbar
                // when offline.
                if (Helper.isInternetAvailable(getActivity().getApplicationContext())) {
                    checkTC();
                }else{
                    Snackbar.make(btn_synchronise, getString(
                            R.string.message_internet_connection_required), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History needs a connection; offline, only the snackbar appears.
                if (Helper.isInternetAvailable(getActivity().getApplicationContext())) {
                    startActivity(new Intent(getActivity(), Activity_History.class));
                }else{
                    Snackbar.make(btn_history, getString(
                            R.string.message_internet_connection_required), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        btn_start_session.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every stored device regardless of type; the list size picks chooser, direct
                // start or nothing.
                final ArrayList<Device> listDevices = Device.GetDevicesSerialNumber
                        (getActivity().getApplicationContext());
                // Non-null only while the broadcast receiver has recently seen a session packet
                // from a known serial, so this branch resumes instead of creating a session.
                if (resumingSerialNumber != null){
                    // Starts true and turns false if any server session was created today. Two
                    // instants count as the same day exactly when their Helper.DATE_FORMAT strings
                    // are equal, so the result depends on what that pattern keeps.
                    isFirstSessionOfTheDay = true;
                    if(Helper.isInternetAvailable(getActivity().getApplicationContext())){
                        ArrayList<Session> sessions = APIRequests.GetSessions(user.getID(), Helper.TOKEN,
                                getActivity().getApplicationContext(), getActivity());
                        for (Session session: sessions) {
                            SimpleDateFormat sdf = new SimpleDateFormat(Helper.DATE_FORMAT, Locale.ENGLISH);
                            String date1 = sdf.format(session.getDateCreated());
                            String date2 = sdf.format(new Date());
                            if (date1.equals(date2)){
                                isFirstSessionOfTheDay = false;
                                break;
                            }
                        }
                    }
                    // Both the server check and the local Session.IsItTheFirstSessionOfTheDay
                    // check, called with 600 as given, must agree; either one reporting an earlier
                    // session makes the result false.
                    isFirstSessionOfTheDay = isFirstSessionOfTheDay
                            && Session.IsItTheFirstSessionOfTheDay(user.getID(),
                            new Date(), getActivity().getApplicationContext(), 600);

                    // The session to resume is the most recently created one in the server list.
                    ArrayList<Session> sessions = APIRequests.GetSessions(user.getID(), Helper.TOKEN,
                            getActivity().getApplicationContext(), getActivity());
                    if (!sessions.isEmpty()){
                        // Linear scan for the latest creation date; for dates Mon, Wed, Tue it
                        // keeps Mon, then switches to Wed and keeps Wed. after() is strict, so on
                        // a tie the earlier index wins.
                        Session lastSession = sessions.get(0);
                        for (int i = 1; i < sessions.size(); ++i){
                            if (sessions.get(i).getDateCreated().after(lastSession.getDateCreated())){
                                lastSession = sessions.get(i);
                            }
                        }

                        Intent intent = new Intent(getActivity(),
                                Activity_Diagnostic_Check.class);
                        // Resumes on the serial reported by the packet, not on menteSSID.
                        intent.putExtra("MenteSSID", resumingSerialNumber);
                        intent.putExtra("SessionID", lastSession.getSessionID());
                        intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                        startActivity(intent);
                    } else{
                        // An empty server list starts nothing; only the log line records it.
                        Log.e(LOG_TAG, "SOMETHING REALLY BAD HAPPENED");
                    }
                }else {
                    // Several devices: the user picks one, and the whole first-of-day check and
                    // start run inside the chooser callback.
                    if (listDevices.size() > 1) {

                        ArrayList<String> serialNumbers = new ArrayList<>();
                        for (Device device : listDevices) {
                            serialNumbers.add(device.getSerialNumber());
                        }
                        new AlertDialog.Builder(getActivity()).setTitle(
                                getString(R.string.list_item_select_serial_number))
                                .setItems(serialNumbers.toArray(new String[serialNumbers.size()]),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ListView lw = ((AlertDialog) dialog).getListView();
                                                menteSSID = lw.getAdapter().getItem(which).toString();
                                                // Recomputed after the choice, because the earlier
                                                // value may come from a previous click.
                                                isFirstSessionOfTheDay = true;
                                                if (Helper.isInternetAvailable(getActivity().getApplicationContext())) {
                                                    ArrayList<Session> sessions = APIRequests.GetSessions(user.getID(),
                                                            Helper.TOKEN, getActivity().getApplicationContext(), getActivity());
                                                    for (Session session : sessions) {
                                                        SimpleDateFormat sdf = new SimpleDateFormat(Helper.DATE_FORMAT, Locale.ENGLISH);
                                                        String date1 = sdf.format(session.getDateCreated());
                                                        String date2 = sdf.format(new Date());
                                                        if (date1.equals(date2)) {
                                                            isFirstSessionOfTheDay = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                isFirstSessionOfTheDay = isFirstSessionOfTheDay
                                                        && Session.IsItTheFirstSessionOfTheDay(user.getID(),
                                                        new Date(), getActivity().getApplicationContext(), 600);
                                                // A session already exists today, so a confirmation
                                                // is required; the dialog cannot be cancelled, Yes
                                                // runs the same start steps as the else branch below
                                                // and No does nothing.
                                                if (!isFirstSessionOfTheDay) {
                                                    new android.app.AlertDialog.Builder(getActivity())
                                                            .setTitle(R.string.title_dialog_session_warning)
                                                            .setMessage(R.string.message_dialog_session_already_done_today)
                                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    // Looked up by the chosen serial; if no stored
                                                                    // device matches, nothing is created or started.
                                                                    Device device = Device.GetDeviceBySerialNumber(getActivity().getApplicationContext(), menteSSID);
                                                                    if (device != null) {
                                                                        // New local ID is the smallest non-negative integer
                                                                        // not used by any stored session; with no stored
                                                                        // sessions it stays 0. With IDs {0, 1, 3}, the
                                                                        // values 0 and 1 are taken and 2 is chosen.
                                                                        int sessionID = 0;
                                                                        ArrayList<Session> sessions = Session.GetSessions(getActivity().getApplicationContext());
                                                                        if (sessions.size() > 0) {
                                                                            Set<Integer> ids = new HashSet<>();
                                                                            for (Session s : sessions) {
                                                                                ids.add(s.getSessionID());
                                                                            }
                                                                            // With n sessions the set holds at most n IDs, so
                                                                            // among the n+3 candidates 0 to n+2 at least one is
                                                                            // free and the loop always assigns before it ends.
                                                                            for (int i = 0; i < sessions.size() + 3; ++i) {
                                                                                if (ids.add(i)) {
                                                                                    sessionID = i;
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                        // Stored locally with the current time, the chosen
                                                                        // device and the user; every other numeric field
                                                                        // starts at zero.
                                                                        Session.InsertSession(getActivity().getApplicationContext(),
                                                                                new Session(sessionID, 0, 0, 0,
                                                                                        0, 0, 0, 0, 0, new Date(),
                                                                                        0, device.getDeviceID(), 0, user.getID()));
                                                                        // Wi-Fi is switched on if it is off before the next
                                                                        // screen opens.
                                                                        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                                                        if (!wifiManager.isWifiEnabled()) {
                                                                            wifiManager.setWifiEnabled(true);
                                                                        }
                                                                        // MENTE_3 devices go to diagnostic check; any other
                                                                        // type goes to calibration. Both receive the serial,
                                                                        // the new session ID and the first-of-day flag.
                                                                        if (device.getDeviceType().equals(Helper.MENTE_3_DEVICE_TYPE)) {
                                                                            Intent intent = new Intent(getActivity(),
                                                                                    Activity_Diagnostic_Check.class);
                                                                            intent.putExtra("MenteSSID", menteSSID);
                                                                            intent.putExtra("SessionID", sessionID);
                                                                            intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            // The UDPPacketReceiver service is stopped before
                                                                            // calibration opens.
                                                                            getActivity().stopService(new Intent(getActivity(), UDPPacketReceiver.class));
                                                                            Intent intent = new Intent(getActivity(),
                                                                                    Activity_Calibration.class);
                                                                            intent.putExtra("MenteSSID", menteSSID);
                                                                            intent.putExtra("SessionID", sessionID);
                                                                            intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                }
                                                            })
                                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .show();
                                                } else {
                                                    // Same steps as the Yes handler above, run directly
                                                    // when no session was found for today.
                                                    Device device = Device.GetDeviceBySerialNumber(getActivity().getApplicationContext(), menteSSID);
                                                    if (device != null) {
                                                        // Same smallest-free-ID rule: with stored IDs {0, 2}
                                                        // the result is 1.
                                                        int sessionID = 0;
                                                        ArrayList<Session> sessions = Session.GetSessions(getActivity().getApplicationContext());
                                                        if (sessions.size() > 0) {
                                                            Set<Integer> ids = new HashSet<>();
                                                            for (Session s : sessions) {
                                                                ids.add(s.getSessionID());
                                                            }
                                                            for (int i = 0; i < sessions.size() + 3; ++i) {
                                                                if (ids.add(i)) {
                                                                    sessionID = i;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        // A new session row is written before the next
                                                        // activity starts, so it receives an ID that already
                                                        // exists locally.
                                                        Session.InsertSession(getActivity().getApplicationContext(),
                                                                new Session(sessionID, 0, 0, 0,
                                                                        0, 0, 0, 0, 0, new Date(),
                                                                        0, device.getDeviceID(), 0, user.getID()));
                                                        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                                        if (!wifiManager.isWifiEnabled()) {
                                                            wifiManager.setWifiEnabled(true);
                                                        }
                                                        if (device.getDeviceType().equals(Helper.MENTE_3_DEVICE_TYPE)) {
                                                            Intent intent = new Intent(getActivity(),
                                                                    Activity_Diagnostic_Check.class);
                                                            intent.putExtra("MenteSSID", menteSSID);
                                                            intent.putExtra("SessionID", sessionID);
                                                            intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                                            startActivity(intent);
                                                        } else {
                                                            getActivity().stopService(new Intent(getActivity(), UDPPacketReceiver.class));
                                                            Intent intent = new Intent(getActivity(),
                                                                    Activity_Calibration.class);
                                                            intent.putExtra("MenteSSID", menteSSID);
                                                            intent.putExtra("SessionID", sessionID);
                                                            intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                                            startActivity(intent);
                                                        }
                                                    }
                                                }
                                            }
                                        }).show();
                    } else if (listDevices.size() == 1) { // With no stored device nothing starts
                        // Queries the same unfiltered list again; index 0 exists because the check
                        // above saw exactly one stored device.
                        ArrayList<Device> devicesList = Device.GetDevicesSerialNumber(getActivity()
                                .getApplicationContext());
                        menteSSID = devicesList.get(0).getSerialNumber();

                        // Same first-of-day calculation as in the chooser path, using the single
                        // device's serial.
                        isFirstSessionOfTheDay = true;
                        if(Helper.isInternetAvailable(getActivity().getApplicationContext())){
                            ArrayList<Session> sessions = APIRequests.GetSessions(user.getID(), Helper.TOKEN,
                                    getActivity().getApplicationContext(), getActivity());
                            for (Session session: sessions) {
                                SimpleDateFormat sdf = new SimpleDateFormat(Helper.DATE_FORMAT, Locale.ENGLISH);
                                String date1 = sdf.format(session.getDateCreated());
                                String date2 = sdf.format(new Date());
                                if (date1.equals(date2)){
                                    isFirstSessionOfTheDay = false;
                                    break;
                                }
                            }
                        }
                        isFirstSessionOfTheDay = isFirstSessionOfTheDay
                                && Session.IsItTheFirstSessionOfTheDay(user.getID(),
                                new Date(), getActivity().getApplicationContext(), 600);
                        // Already done today: a non-cancellable confirmation, where only Yes
                        // continues.
                        if (!isFirstSessionOfTheDay){
                            new android.app.AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.title_dialog_session_warning))
                                    .setMessage(getString(R.string.message_dialog_session_already_done_today))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Same create-and-start sequence as in the chooser
                                            // path; a missing device stops it silently.
                                            Device device = Device.GetDeviceBySerialNumber(getActivity().getApplicationContext(),
                                                    menteSSID);
                                            if (device != null) {
                                                // Smallest unused ID again: IDs {1, 2} give 0,
                                                // because 0 is not in the set.
                                                int sessionID = 0;
                                                ArrayList<Session> sessions = Session.GetSessions(getActivity().getApplicationContext());
                                                if (sessions.size() > 0) {
                                                    Set<Integer> ids = new HashSet<>();
                                                    for (Session s : sessions) {
                                                        ids.add(s.getSessionID());
                                                    }
                                                    for (int i = 0; i < sessions.size() + 3; ++i) {
                                                        if (ids.add(i)) {
                                                            sessionID = i;
                                                            break;
                                                        }
                                                    }
                                                }

                                                Session.InsertSession(getActivity().getApplicationContext(),
                                                        new Session(sessionID, 0, 0, 0,
                                                                0, 0, 0, 0, 0, new Date(),
                                                                0, device.getDeviceID(), 0, user.getID()));
                                                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                                if (!wifiManager.isWifiEnabled()) {
                                                    wifiManager.setWifiEnabled(true);
                                                }
                                                if (device.getDeviceType().equals(Helper.MENTE_3_DEVICE_TYPE)) {
                                                    Intent intent = new Intent(getActivity(),
                                                            Activity_Diagnostic_Check.class);
                                                    intent.putExtra("MenteSSID", menteSSID);
                                                    intent.putExtra("SessionID", sessionID);
                                                    intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                                    startActivity(intent);
                                                } else {
                                                    getActivity().stopService(new Intent(getActivity(), UDPPacketReceiver.class));
                                                    Intent intent = new Intent(getActivity(),
                                                            Activity_Calibration.class);
                                                    intent.putExtra("MenteSSID", menteSSID);
                                                    intent.putExtra("SessionID", sessionID);
                                                    intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }else{
                            // No session found today, so the session is created and started
                            // without asking.
                            Device device = Device.GetDeviceBySerialNumber(getActivity().getApplicationContext(), menteSSID);
                            if (device != null) {
                                // An empty local store keeps sessionID at 0; otherwise the first
                                // gap from 0 upward is used.
                                int sessionID = 0;
                                ArrayList<Session> sessions = Session.GetSessions(getActivity().getApplicationContext());
                                if (sessions.size() > 0) {
                                    Set<Integer> ids = new HashSet<>();
                                    for (Session s : sessions) {
                                        ids.add(s.getSessionID());
                                    }
                                    for (int i = 0; i < sessions.size() + 3; ++i) {
                                        if (ids.add(i)) {
                                            sessionID = i;
                                            break;
                                        }
                                    }
                                }

                                // Inserted before Wi-Fi is checked and before the next activity is
                                // launched.
                                Session.InsertSession(getActivity().getApplicationContext(),
                                        new Session(sessionID, 0, 0, 0,
                                                0, 0, 0, 0, 0, new Date(), 0,
                                                device.getDeviceID(), 0, user.getID()));
                                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                if (!wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(true);
                                }
                                // The device type decides the next screen, exactly as in the other
                                // three copies of this sequence; a change in one copy needs the
                                // same change in each.
                                if (device.getDeviceType().equals(Helper.MENTE_3_DEVICE_TYPE)) {
                                    Intent intent = new Intent(getActivity(),
                                            Activity_Diagnostic_Check.class);
                                    intent.putExtra("MenteSSID", menteSSID);
                                    intent.putExtra("SessionID", sessionID);
                                    intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                    startActivity(intent);
                                } else {
                                    getActivity().stopService(new Intent(getActivity(), UDPPacketReceiver.class));
                                    Intent intent = new Intent(getActivity(), Activity_Calibration.class);
                                    intent.putExtra("MenteSSID", menteSSID);
                                    intent.putExtra("SessionID", sessionID);
                                    intent.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Holds the pending reset of resume mode. Session packets replace it, and other packets create
     * it only while it is null; it is cancelled in onStop.
     */
    Timer resumingTimer;
    /**
     * Non-null means the start button resumes a session for this serial; the receiver sets it, and
     * the timer callbacks and onStop clear it.
     */
    String resumingSerialNumber = null;
    @Override
    public void onResume(){
        super.onResume();
        // Only when returning from the browser opened by the Read button; other resumes do not
        // repeat the terms check.
        if(readingTermsAndConditions){
            checkTC();
        }
        // Registered on every resume and unregistered in onStop or when a reset timer fires,
        // whichever comes first.
        getActivity().registerReceiver(udpBroadcastReceiver,
                new IntentFilter("com.menteheadband.broadcast.udpservice"));
    }

    /**
     * Runs on the main thread for each UDP service broadcast while registered, switching the start
     * button between start and resume.
     */
    private BroadcastReceiver udpBroadcastReceiver = new BroadcastReceiver() {
        // Cached MENTE_3 serials, filled on the first packet and kept for the life of this
        // receiver object; while it stays empty it is queried again on each packet.
        ArrayList<String> serialNumbers = new ArrayList<>();
        @Override
        public void onReceive(Context context, Intent intent) {
            if (serialNumbers.isEmpty()){
                ArrayList<Device> listDevices = Device.GetDevicesSerialNumber(getActivity().getApplicationContext(), Helper.MENTE_3_DEVICE_TYPE);
                for (Device device : listDevices){
                    serialNumbers.add(device.getSerialNumber());
                }
            }
            // Get the value from the Intent fired
            Object packetExtra = intent.getSerializableExtra("packetId");
            // Broadcasts without a PacketType extra, including a missing one, for which instanceof
            // is false, are ignored.
            if (!(packetExtra instanceof PacketType)) {
                return;
            }
            PacketType packetId = (PacketType) packetExtra;
            switch (packetId){
                case SESSION_PACKET:
                    // Each session packet cancels the previous reset and schedules a new one two
                    // seconds later; with packets at 0 ms and 1500 ms, resume mode ends at 3500 ms
                    // unless another packet arrives.
                    if(resumingTimer != null){
                        resumingTimer.cancel();
                    }
                    // A new Timer is needed each time, because a cancelled java.util.Timer throws
                    // IllegalStateException on any further schedule call.
                    resumingTimer = new Timer();
                    resumingTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the timer's own thread, so the button and
                                    // fields are updated on the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btn_start_session.setText(R.string.btn_start_session);
                                            resumingSerialNumber = null;
                                            try {
                                                // Reset also stops listening until the next
                                                // onResume; unregisterReceiver throws when the
                                                // receiver is already unregistered, for example by
                                                // onStop, so the exception is logged instead.
                                                getActivity().unregisterReceiver(udpBroadcastReceiver);
                                            }catch (Exception ex){
                                                Log.e(LOG_TAG, ex.getMessage());
                                            }
                                        }
                                    });
                                }
                            }, 2000L);
                    // Only a serial in the cached MENTE_3 list turns on resume mode; a missing or
                    // unknown serial still reschedules the reset above.
                    String serialNumber = intent.getStringExtra("serialNumber");
                    if(serialNumber != null && serialNumbers.contains(serialNumber)) {
                        resumingSerialNumber = serialNumber;
                        btn_start_session.setText(R.string.btn_resume_session);
                    }
                    break;
                default:
                    // Other packets schedule a reset only while no Timer object exists;
                    // resumingTimer is never set back to null in this class, so this schedules at
                    // most once per fragment instance.
                    if(resumingTimer == null) {
                        resumingTimer = new Timer();
                        resumingTimer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btn_start_session.setText(R.string.btn_start_session);
                                                resumingSerialNumber = null;
                                                try {
                                                    getActivity().unregisterReceiver(udpBroadcastReceiver);
                                                } catch (Exception ex) {
                                                    Log.e(LOG_TAG, ex.getMessage());
                                                }
                                            }
                                        });
                                    }
                                }, 2000L);
                    }
                    break;
            }
        }
    };
    @Override
    public void onStop() {
        super.onStop();
        btn_start_session.setText(R.string.btn_start_session);
        resumingSerialNumber = null;
        try {
            // May already have been unregistered by a reset timer; the resulting exception is
            // logged.
            getActivity().unregisterReceiver(udpBroadcastReceiver);
        }catch (Exception ex){
            Log.e(LOG_TAG, ex.getMessage());
        }
        if(resumingTimer != null){
            resumingTimer.cancel();
        }
    }

    /**
     * Gatekeeper for synchronisation: it refreshes the user, then syncs if the terms are already
     * accepted or otherwise asks for acceptance first. It needs a connection, and runs only when
     * no earlier call is still pending or when the user is returning from reading the terms.
     */
    private void checkTC(){
        if (Helper.isInternetAvailable(getActivity().getApplicationContext()) &&
                (!synchronisingInProgress || readingTermsAndConditions)) {
            // This flag is cleared in SynchroniseData.onPostExecute, or when accepting fails to
            // update the terms. Other paths that never start a sync leave it set.
            synchronisingInProgress = true;
            // Server request for the user, followed by a reload from local storage; isTCUpdated is
            // read from the reloaded object.
            APIRequests.GetUser(user.getID(), Helper.TOKEN, getActivity().getApplicationContext(), getActivity());
            user = User.GetUser(homeView.getContext());
            // Terms already accepted: synchronise at once, with no dialog.
            if (user.isTCUpdated()) {
                new SynchroniseData().execute();
            } else {
                // Fetched before the dialog is shown so the Read button has a URL; a null result
                // is handled there with a toast.
                final TermsAndConditions termsAndConditions = APIRequests.GetLatestTermsAndConditions();
                // Not cancellable, so the user must accept, decline or read; each button also
                // dismisses the dialog.
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_dialog_terms_and_conditions)
                        .setMessage(R.string.message_dialog_read_terms_and_conditions)
                        .setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cleared on accept so the next onResume does not show the dialog
                                // again.
                                readingTermsAndConditions = false;
                                boolean tcSuccessfulUpdate =
                                        APIRequests.UpdateTermsAndConditions(getActivity().getApplicationContext(),
                                                user.getID(), Helper.TOKEN, getActivity());
                                // Success marks the in-memory user as accepted and starts the
                                // sync, whose onPostExecute later clears synchronisingInProgress.
                                if (tcSuccessfulUpdate) {
                                    user.setTCUpdated(true);
                                    new SynchroniseData().execute();
                                    Log.i(LOG_TAG, "Terms and Conditions successfully updated");
                                } else {
                                    Log.e(LOG_TAG, "Terms and Conditions NOT updated");
                                    // Cleared here so a later tap on the sync button can try
                                    // again.
                                    synchronisingInProgress = false;
                                }
                            }
                        })

                        .setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining the terms logs the user out; LogOut removes local data
                                // and returns to the login screen.
                                readingTermsAndConditions = false;
                                new LogOut().execute();
                            }
                        })
                        .setNeutralButton(R.string.btn_read, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (termsAndConditions != null) {
                                    // The flag lets onResume call checkTC again after the browser,
                                    // so the dialog, closed by this click, reappears for a
                                    // decision.
                                    readingTermsAndConditions = true;
                                    String url = termsAndConditions.getURL();
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            R.string.terms_conditions_cannot_be_read,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Logs out: it shows a blocking spinner, synchronises local data in the background, then on
     * the main thread clears local users and devices, invalidates the token and opens the login
     * screen.
     */
    public class LogOut extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.title_dialog_log_out));
            progressDialog.setMessage(getString(R.string.message_dialog_log_out));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The user is read again from storage inside the background thread rather than taken
            // from the fragment's field.
            User user = User.GetUser(getActivity().getApplicationContext());
            return DataSynchronisation.SynchroniseData(
                    getActivity().getApplicationContext(), user.getID(), Helper.TOKEN, getActivity());
        }

        @Override
        protected void onPostExecute(Boolean successfulSynchronise) {
            // Local users and devices are deleted whether or not the synchronisation succeeded;
            // the result is only passed to super.
            User.DeleteAllUsers(getActivity().getApplicationContext());
            Device.DeleteAllDevices(getActivity().getApplicationContext());
            // Runs on the main thread; the outcome is only logged, and logout continues either
            // way.
            boolean tokenInvalidatedSuccessfully = APIRequests.InvalidateToken(Helper.TOKEN);
            if (tokenInvalidatedSuccessfully){
                Log.i(LOG_TAG, "Token successfully Invalidated");
            }else{
                Log.e(LOG_TAG, "Token not Invalidated");
            }
            progressDialog.dismiss();
            // Finishing the host activity keeps the back button from returning to the home screen.
            startActivity(new Intent(getActivity(), Activity_Login.class));
            getActivity().finish();
            super.onPostExecute(successfulSynchronise);
        }
    }

    /**
     * Shows a blocking spinner, runs DataSynchronisation.SynchroniseData off the main thread, then
     * refreshes the name label, rebinds the buttons, reports the result in a toast and clears
     * synchronisingInProgress.
     */
    public class SynchroniseData extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.title_dialog_synchronising));
            progressDialog.setMessage(getString(R.string.message_dialog_synchronising));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads the stored user on the background thread so the sync uses the current ID.
            User user = User.GetUser(getActivity().getApplicationContext());
            return DataSynchronisation.SynchroniseData(
                    getActivity().getApplicationContext(), user.getID(), Helper.TOKEN, getActivity());
        }

        @Override
        protected void onPostExecute(Boolean successfulSynchronise) {
            // The stored user is re-read because the sync may have changed the name shown in the
            // label.
            User user = User.GetUser(homeView.getContext());
            TextView lbl_name = (TextView) homeView.findViewById(R.id.lbl_name);
            lbl_name.setText(user.getName() + " " + user.getSurname());
            progressDialog.dismiss();
            // onPostExecute already runs on the UI thread, so runOnUiThread runs
            // configureListeners immediately; rebinding lets the handlers use the refreshed data.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    configureListeners();
                }
            });
            if (successfulSynchronise){
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.message_synchronisation_successful,
                        Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.message_synchronisation_failed,
                        Toast.LENGTH_SHORT).show();
            }
            // Cleared only after the sync finishes, so checkTC calls made while it runs do
            // nothing, unless the user is returning from reading the terms.
            synchronisingInProgress = false;
            super.onPostExecute(successfulSynchronise);
        }
    }
}
