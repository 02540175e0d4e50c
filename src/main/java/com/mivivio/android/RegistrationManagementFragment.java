/*
 * Lets the user register this device under a typed name, lists the account's registered devices,
 * and opens a dialog from any row to rename or unregister that device. Each network action is a
 * service paired with its own ThreadHandler, and each handler's listener is attached in onCreate.
 * The handlers are bound to the activity and resumed in onResume, paused in onPause, and cleared
 * in onDestroy. After a register, rename or unregister succeeds, the listener starts a new status
 * fetch on the shared status handler. GetRegisteredListListener then reloads the adapter from
 * RuntimeData and sets the register controls by whether this device's id is in the list.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.RegisteredDevice;
import com.mivivio.services.DeleteRegisteredDeviceService;
import com.mivivio.services.GetDeviceRegistrationStatusService;
import com.mivivio.services.PutRegisteredDeviceService;
import com.mivivio.services.RegisterDeviceService;
import com.mivivio.services.ThreadHandler;

import java.util.Calendar;
import java.util.List;

public class RegistrationManagementFragment extends TaggedFragment {

    public static final String TAG = RegistrationManagementFragment.class.getSimpleName();

    private EditText e_deviceName;
    private Button b_register;
    private ListView lv_registered;
    /**
     * Shared with GetRegisteredListListener, which replaces its contents after every successful
     * status fetch.
     */
    private RegisteredDevicesArrayAdapter adapter;

    //<editor-fold desc="THREAD HANDLERS">
    private ThreadHandler registerDeviceHandler = new ThreadHandler();
    /**
     * Used by the initial fetch in onCreateView and by the follow-up fetch after each successful
     * register, delete or rename, so every refresh ends in GetRegisteredListListener.
     */
    private ThreadHandler deviceRegistrationStatusHandler = new ThreadHandler();
    private ThreadHandler deleteDeviceRegistrationHandler = new ThreadHandler();
    private ThreadHandler putDeviceRegistrationHandler = new ThreadHandler();
    //</editor-fold>

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listeners are set here because onCreate runs before onCreateView. No service can start
        // before its handler has a listener.
        this.deviceRegistrationStatusHandler.listener = new GetRegisteredListListener();
        this.registerDeviceHandler.listener = new RegisterListener();
        this.deleteDeviceRegistrationHandler.listener = new DeleteListener();
        this.putDeviceRegistrationHandler.listener = new PutListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registration_management, container, false);

        this.e_deviceName = (EditText) root.findViewById(R.id.device_name_edit);

        this.b_register = (Button) root.findViewById(R.id.register_device_button);

        this.b_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, so the request uses whatever is in the field now.
                String deviceName = e_deviceName.getText().toString();

                // TextUtils.isEmpty only rejects null or zero-length text, so a name of only
                // spaces is sent to the service as it is.
                if (!TextUtils.isEmpty(deviceName)) {
                    // Create and present progress dialog
                    ((BaseActivity) getActivity()).showProgressDialog();

                    // The result goes to registerDeviceHandler, and so to RegisterListener.
                    RegisterDeviceService deviceRegistrationService = new RegisterDeviceService(getActivity(), registerDeviceHandler, deviceName);
                    deviceRegistrationService.execute();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.device_name))
                            .setMessage(getResources().getString(R.string.no_device_name_msg))
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        // Populate Registered Devices
        List<RegisteredDevice> registeredDevices = RuntimeData.getInstance().getRegisteredDevices();
        // Starts from the cached RuntimeData list, so known devices appear before the fetch below
        // returns.
        this.adapter = new RegisteredDevicesArrayAdapter(getActivity(), R.layout.row_registered_device, registeredDevices);
        this.lv_registered = (ListView) root.findViewById(R.id.registered_device_list);
        this.lv_registered.setAdapter(this.adapter);
        // The no_registered_devices view is shown instead of the list whenever the adapter holds
        // zero items.
        this.lv_registered.setEmptyView(root.findViewById(R.id.no_registered_devices));

        // Get Registered Devices List
        GetDeviceRegistrationStatusService deviceRegistrationStatusService = new GetDeviceRegistrationStatusService(getActivity(), deviceRegistrationStatusHandler, StoredData.getInstance(getActivity()).getUserData().getAccountId());
        // Runs each time the view is created and looks up devices by the stored account id.
        // GetRegisteredListListener handles the result.
        deviceRegistrationStatusService.execute();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each handler is given the current activity before resume(), because the listeners reach
        // the activity through getActivity() for dialogs and the progress indicator.
        deviceRegistrationStatusHandler.setActivity(getActivity());
        deviceRegistrationStatusHandler.resume();

        registerDeviceHandler.setActivity(getActivity());
        registerDeviceHandler.resume();

        deleteDeviceRegistrationHandler.setActivity(getActivity());
        deleteDeviceRegistrationHandler.resume();

        putDeviceRegistrationHandler.setActivity(getActivity());
        putDeviceRegistrationHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // All four handlers are paused together, so no listener runs while the fragment is paused.
        deviceRegistrationStatusHandler.pause();
        registerDeviceHandler.pause();
        deleteDeviceRegistrationHandler.pause();
        putDeviceRegistrationHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the handlers' activity references once the fragment is destroyed.
        deviceRegistrationStatusHandler.setActivity(null);
        registerDeviceHandler.setActivity(null);
        deleteDeviceRegistrationHandler.setActivity(null);
        putDeviceRegistrationHandler.setActivity(null);
    }

    //<editor-fold desc="ARRAY ADAPTER">
    private class RegisteredDevicesArrayAdapter extends ArrayAdapter<RegisteredDevice> {
        /**
         * Kept for inflating and building the per-row manage dialog.
         */
        private final Context context;
        private final int resource;
        /**
         * The same list is handed to ArrayAdapter, which uses it as its backing list.
         * adapter.clear() and addAll() therefore change the list that getView reads by position.
         */
        private final List<RegisteredDevice> devices;

        public RegisteredDevicesArrayAdapter(Context context, int resource, List<RegisteredDevice> devices) {
            super(context, resource, devices);

            this.context = context;
            this.resource = resource;
            this.devices = devices;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so a view is inflated only when none is offered. Inflating with a
            // null parent ignores the row root's layout params.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(this.resource, null);
            }

            final RegisteredDevice registeredDevice = this.devices.get(position);

            TextView t_deviceName = (TextView) convertView.findViewById(R.id.device_name);
            // A name of length zero shows the "unknown" string. getName() must not be null, or
            // length() throws.
            t_deviceName.setText(registeredDevice.getName().length() > 0 ? registeredDevice.getName() : getString(R.string.unknown));

            Calendar registered = Calendar.getInstance();
            // getCreated() is used directly as epoch milliseconds, with no scaling.
            registered.setTimeInMillis(registeredDevice.getCreated());
            TextView t_deviceRegisteredDate = (TextView) convertView.findViewById(R.id.registration_date);
            t_deviceRegisteredDate.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(registered.getTime()));

            // Reset on every bind, so a recycled row always acts on the device at its current
            // position, captured in registeredDevice.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A fresh view per dialog, since a view can only have one parent
                    final View manageDeviceView = LayoutInflater.from(RegisteredDevicesArrayAdapter.this.context).inflate(R.layout.manage_device, null);

                    // Read only when Change Name is clicked, so the typed text at that moment
                    // becomes the new name.
                    final EditText nameEditText = (EditText) manageDeviceView.findViewById(R.id.nameEditText);

                    //Name EditText is changed from popup, not by this listener.
                    final AlertDialog deviceActions = new AlertDialog.Builder(RegisteredDevicesArrayAdapter.this.context)
                            .setTitle("Manage Device")
                            .setMessage("All available actions are displayed below. If you don't want to change anything at this time click Cancel.")
                            .setView(manageDeviceView)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes without sending any request.
                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    Button changeNameButton = (Button) manageDeviceView.findViewById(R.id.changeNameButton);
                    changeNameButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends the device's mapping id, the new name text and the device
                            // object. PutListener handles the result.
                            PutRegisteredDeviceService putRegisteredDeviceService = new PutRegisteredDeviceService(getActivity(), putDeviceRegistrationHandler, registeredDevice.getMappingId(), nameEditText.getText().toString(), registeredDevice);
                            putRegisteredDeviceService.execute();
                            // The dialog closes as soon as the request starts; it does not wait
                            // for the result.
                            deviceActions.dismiss();
                        }
                    });

                    Button unregisterButton = (Button) manageDeviceView.findViewById(R.id.unregisterButton);
                    unregisterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Unregisters by mapping id only. The outcome reaches DeleteListener.
                            DeleteRegisteredDeviceService deleteDeviceRegistrationService = new DeleteRegisteredDeviceService(getActivity(), deleteDeviceRegistrationHandler, registeredDevice.getMappingId());
                            deleteDeviceRegistrationService.execute();
                            deviceActions.dismiss();
                        }
                    });
                }
            });

            return convertView;
        }
    }
    //</editor-fold>

    //<editor-fold desc="THREAD LISTENERS">
    private class GetRegisteredListListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            // Runs after a successful fetch and reads the device list from RuntimeData.
            List<RegisteredDevice> registeredDevices = RuntimeData.getInstance().getRegisteredDevices();
            RegisteredDevice currentDevice = new RegisteredDevice();
            // Set to true if any entry matches this device. currentDevice is used only when this
            // is true, so the blank default is never shown.
            Boolean registeredFlag = false;
            for (int i = 0, size = registeredDevices.size(); i < size; i++) {
                RegisteredDevice device = registeredDevices.get(i);
                // The comparison ignores case, and getDeviceUuid() must not be null. If several
                // entries match, the last one wins because the loop does not break.
                if (device.getDeviceUuid().equalsIgnoreCase(Utilities.getDeviceId(getActivity()))) {
                    registeredFlag = true;
                    currentDevice = device;
                }
            }

            // Replaces the rows wholesale, then tells the ListView to rebind.
            adapter.clear();
            adapter.addAll(registeredDevices);
            adapter.notifyDataSetChanged();

            // Registered: the field shows this device's stored name and both controls are locked.
            // Otherwise the controls are re-enabled, and any typed text is left as is.
            if (registeredFlag) {
                e_deviceName.setText(currentDevice.getName());
                e_deviceName.setEnabled(false);
                b_register.setEnabled(false);
                b_register.setText(R.string.this_device_is_registered);
            } else {
                e_deviceName.setEnabled(true);
                b_register.setEnabled(true);
                b_register.setText(R.string.register_this_device);
            }

            ((BaseActivity) getActivity()).dismissProgressDialog();
        }

        /**
         * On failure the list and the register controls keep their previous state.
         */
        @Override
        public void threadError(Message message) {
            // Did not get device registration status
            ((BaseActivity) getActivity()).dismissProgressDialog();
        }
    }
    //</editor-fold>

    //<editor-fold desc="REGISTER DEVICE">

    private class RegisterListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            // Locks the controls at once, then refreshes. The progress dialog from the register
            // click stays up until GetRegisteredListListener dismisses it.
            e_deviceName.setEnabled(false);
            b_register.setText(R.string.this_device_is_registered);
            b_register.setEnabled(false);

            GetDeviceRegistrationStatusService deviceRegistrationStatusService = new GetDeviceRegistrationStatusService(getActivity(), deviceRegistrationStatusHandler, StoredData.getInstance(getActivity()).getUserData().getAccountId());
            deviceRegistrationStatusService.execute();
        }

        @Override
        public void threadError(Message message) {
            ((BaseActivity) getActivity()).dismissProgressDialog();

            // Shows a fixed registration error string; nothing from the message's data is
            // displayed.
            if (message.getData() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage(R.string.device_registration_error)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    //</editor-fold>

    // <editor-fold desc="DELETE DEVICE REGISTRATION">
    private class DeleteListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            // Re-enables registration before the refresh. GetRegisteredListListener then sets the
            // final state from the server's list, so these controls lock again if this device is
            // still listed.
            e_deviceName.setEnabled(true);
            b_register.setText(R.string.register_this_device);
            b_register.setEnabled(true);

            GetDeviceRegistrationStatusService deviceRegistrationStatusService = new GetDeviceRegistrationStatusService(getActivity(), deviceRegistrationStatusHandler, StoredData.getInstance(getActivity()).getUserData().getAccountId());
            deviceRegistrationStatusService.execute();
        }

        @Override
        public void threadError(Message message) {
            ((BaseActivity) getActivity()).dismissProgressDialog();

            // Uses the same device_registration_error text as registration failures.
            if (message.getData() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage(R.string.device_registration_error)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="PUT DEVICE REGISTRATION">
    private class PutListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            // A successful rename changes no controls here. The new name appears once the
            // refreshed list is bound.
            GetDeviceRegistrationStatusService deviceRegistrationStatusService = new GetDeviceRegistrationStatusService(getActivity(), deviceRegistrationStatusHandler, StoredData.getInstance(getActivity()).getUserData().getAccountId());
            deviceRegistrationStatusService.execute();
        }

        @Override
        public void threadError(Message message) {
            ((BaseActivity) getActivity()).dismissProgressDialog();

            // The same fixed registration error alert is shown for a failed rename.
            if (message.getData() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage(R.string.device_registration_error)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }
    // </editor-fold>
}
