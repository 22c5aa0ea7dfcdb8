/*
 * Collects a device and a problem description and submits them as a technical support request.
 * onCreateView loads the user's devices: with more than one, a spinner is shown and
 * InitializeSerialNumbersSpinner fills it, with its selection listener writing deviceId; otherwise
 * the first device's ID is stored directly and the spinner is hidden. The submit handler checks
 * connectivity and required fields, then sends device, token, platform details and user ID through
 * APIRequests; a non-null result confirms and swaps in the home fragment, otherwise an error is
 * shown.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.APIRequests;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.PlatformLogger;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.TechnicalSupport;
import com.selsadex.mentemobile.datalayer.entities.User;

import java.util.ArrayList;

public class Fragment_TechnicalSupport extends Fragment {
    View myView;
    Spinner spinner_serial_number;
    EditText txt_problem_description;
    /**
     * Zero means no device has been chosen; the submit check treats it as missing only while the
     * spinner is visible.
     */
    int deviceId = 0;
    private final String LOG_TAG = Fragment_TechnicalSupport.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.activity_technical_support, container, false);

        spinner_serial_number = (Spinner) myView.findViewById(R.id.spinner_serial_number);
        txt_problem_description = (EditText) myView.findViewById(R.id.txt_problem_description);

        // permitAll removes every StrictMode check on this thread, so disk or network work done
        // here, including the submit request that returns its result directly, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ArrayList<Device> listDevices = Device.GetDevicesSerialNumber(getActivity().getApplicationContext());

        // Two or more devices need an explicit choice, so the spinner appears; with one device it
        // is chosen implicitly and its ID is stored at once.
        if (listDevices.size() > 1) {
            spinner_serial_number.setVisibility(View.VISIBLE);
            InitializeSerialNumbersSpinner(listDevices);
        } else {
            //There is only 1 device available.
            deviceId = listDevices.get(0).getDeviceID();
            spinner_serial_number.setVisibility(View.GONE);
        }

        Button btn_submit = (Button) myView.findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first; without it nothing is validated or sent.
                if (Helper.isInternetAvailable(getActivity().getApplicationContext())) {
                    String problemDescription = txt_problem_description.getText().toString().trim();

                    // For example, with the spinner visible and only the hint selected, deviceId
                    // is still 0 and the required-fields message appears; a description of only
                    // spaces does the same, because trim reduces it to empty.
                    if ((spinner_serial_number.getVisibility() == View.VISIBLE && deviceId == 0) ||
                            problemDescription.isEmpty()) {
                        //Display message indicating that all fields are required.
                        Snackbar.make(txt_problem_description, getString(R.string.message_all_fields_required), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        // The stored user's ID is sent with the request.
                        User user = User.GetUser(getActivity().getApplicationContext());

                        TechnicalSupport support = APIRequests.InsertTechnicalSupport(
                                deviceId, Helper.TOKEN, PlatformLogger.GetDeviceModel(),
                                PlatformLogger.GetPlatform(), PlatformLogger.GetPlatformVersion(),
                                PlatformLogger.GetAppVersion(getActivity().getApplicationContext()), problemDescription,
                                user.getID(), getActivity().getApplicationContext(), getActivity()
                        );

                        // A null result counts as a failed submission and leaves the user on this
                        // form with an error message.
                        if (support != null) {
                            Snackbar.make(txt_problem_description, R.string.message_support_request_received, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();

                            //Navigate back to Fragment_Home.
                            FragmentManager fragmentManager = getFragmentManager();
                            // After a successful submission the content frame is replaced,
                            // returning to the home screen.
                            fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame, new Fragment_Home())
                                    .commit();
                        } else {
                            Snackbar.make(txt_problem_description, R.string.message_error_support_request_not_submitted,
                                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        }
                    }
                } else {
                    //Display message indicating that an active internet connection is required.
                    Snackbar.make(txt_problem_description, getString(R.string.message_internet_connection_required), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        return myView;
    }

    /**
     * Builds a list with a hint entry at position 0 ahead of the real devices, so spinner position
     * n holds device n-1 of the given list.
     */
    private void InitializeSerialNumbersSpinner(ArrayList<Device> listDevices) {
        /* The spinner will show all device's serial numbers for user to select a device from. */
        final ArrayList<Device> newListDevices = new ArrayList<>();

        //Add a message to indicate to select a device's serial number.
        newListDevices.add(new Device(1, getString(R.string.list_item_select_serial_number)));

        //Then add the devices from the given list.
        newListDevices.addAll(listDevices);

        // isEnabled keeps the hint at position 0 unselectable in the drop-down, and
        // getDropDownView shows it in gray while real entries stay black.
        ArrayAdapter<Device> spinnerArrayAdapter = new ArrayAdapter<Device>(getActivity(), R.layout.spinner_item, newListDevices) {
            @Override
            public boolean isEnabled(int position) {
                // Disable the first item from Spinner. First item will be used for hint
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner_serial_number.setAdapter(spinnerArrayAdapter);
        spinner_serial_number.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Device selectedSerialNumber = (Device) parent.getItemAtPosition(position);
                // Position 0 is the hint and leaves deviceId unchanged; any later position stores
                // that device's ID for the submit check.
                if (position > 0) {
                    // Show the selected item text in black
                    TextView textview = (TextView) view;
                    textview.setTextColor(getResources().getColor(R.color.colorBlack));

                    //Store the deviceid.
                    deviceId = selectedSerialNumber.getDeviceID();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
