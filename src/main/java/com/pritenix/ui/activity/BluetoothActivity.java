/*
 * Lets the user pick a paired Bluetooth device, or a demo entry, and returns the choice as the
 * activity result. onCreate finds the Bluetooth adapter and connects the list view to the shared
 * devices list. Each onResume rebuilds that list from the bonded devices, applying the include and
 * exclude filters from the intent extras. A tap passes the entry to finishWithDevice, which fills
 * the result extras and finishes. When Bluetooth is off or missing and demo mode is not active,
 * the ViewSwitcher shows the no-Bluetooth view instead of the list.
 */
package com.pritenix.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pritenix.comm.R;
import com.pritenix.comm.measure.MeasureController;
import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.service.demo.DemoConnection;
import com.pritenix.ui.bluetooth.BluetoothDeviceAdapter;
import com.pritenix.ui.bluetooth.BluetoothDeviceItem;
import com.pritenix.ui.widget.DetachableClickListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class BluetoothActivity extends Activity implements View.OnClickListener {
    private MeasureController commService = null;
    private BluetoothDeviceAdapter adapter = null;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Backing list for the adapter, which was built over this same list. Clearing or adding here
     * changes what the list view shows once notifyDataSetChanged runs. ArrayAdapter.sort reorders
     * this same list, so a list position can index it directly.
     */
    private List<BluetoothDeviceItem> devices = new ArrayList<BluetoothDeviceItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_selection);

        // From API 18 the adapter comes from the BluetoothManager system service, and before that
        // from getDefaultAdapter. It stays null on hardware without Bluetooth, and onResume checks
        // for that.
        if (Build.VERSION.SDK_INT >= 18) {
            Object o = getSystemService(Context.BLUETOOTH_SERVICE);
            if (o instanceof BluetoothManager) {
                BluetoothManager bm = (BluetoothManager) o;
                if (bm != null)
                    bluetoothAdapter = bm.getAdapter();
            }
        } else {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        final TextView textView = (TextView) findViewById(R.id.textTitle);
        if (textView != null) {
            // The layout's own title and help button are used only when there is no action bar.
            // Otherwise both are hidden, and help is offered through the action_help menu item.
            boolean antiquatedAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || getActionBar() == null;
            if (antiquatedAndroid) {
                textView.setText(getTitle());
            } else {
                textView.setVisibility(View.GONE);
                final ImageButton helpButton = (ImageButton) findViewById(R.id.buttonHelp);
                helpButton.setVisibility(View.GONE);
            }
        }

        commService = new MeasureController(getApplicationContext());
        adapter = new BluetoothDeviceAdapter(this, R.layout.bluetooth_item, devices);

        ListView pairedList = (ListView) findViewById(R.id.pairedList);
        pairedList.setTextFilterEnabled(true);
        pairedList.setAdapter(adapter);
        // The position indexes devices directly. The demo entry has a null device, so
        // finishWithDevice takes its DEMO branch.
        pairedList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDeviceItem device = devices.get(position);
                finishWithDevice(device.device);
            }
        });
    }

    protected void onResume() {
        super.onResume();
        commService.bind(null, null, null);

        // The list is rebuilt on every resume, so pairings changed in the system Bluetooth
        // settings, opened from onClick, show up on return.
        devices.clear();
        boolean enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        if (enabled) {
            // With false the switcher brings the paired list to the front, advancing only if
            // textNoBluetooth is the current view.
            setListVisible(false);
            // Empty arrays mean no filtering. The extras lookups below return null for a missing
            // key, and matchesFilter treats null the same as empty.
            String[] includeFilter = new String[]{};
            String[] excludeFilter = new String[]{};
            // A leading "PRITENIX " is stripped from the displayed name only. Filtering and the
            // returned NAME use the device's full name.
            String[] replaces = new String[]{"PRITENIX "};

            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    // The demo entry is built with a null device, so its name and address come
                    // from string resources. It is added first, but sorting by name may move it.
                    if (getIntent().getExtras().getBoolean("EXTRA_INCLUDE_DEMO", false)) {
                        BluetoothDeviceItem device = new BluetoothDeviceItem(null);
                        device.name = getString(R.string.vitual_sensor_name);
                        device.address = getString(R.string.vitual_sensor_text);
                        devices.add(device);
                    }
                    includeFilter = getIntent().getExtras().getStringArray("EXTRA_FILTER_INCLUDE");
                    excludeFilter = getIntent().getExtras().getStringArray("EXTRA_FILTER_EXCLUDE");
                }
            }

            // Only bonded devices are listed; no discovery is started.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null) {
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    BluetoothDeviceItem device = new BluetoothDeviceItem(bluetoothDevice);
                    if (replaces != null) {
                        for (String replace : replaces) {
                            // For example "PRITENIX Sensor 1" is displayed as "Sensor 1", while
                            // "My PRITENIX 2" is left as it is because the prefix must be at index
                            // 0.
                            if (device.name != null && device.name.indexOf(replace) == 0) {
                                device.name = device.name.replaceFirst(replace, "");
                            }
                        }
                    }

                    // Devices whose Bluetooth name is null are never added, because matchesFilter
                    // returns false for them.
                    if (matchesFilter(bluetoothDevice, includeFilter, excludeFilter)) {
                        devices.add(device);
                    }
                }
            }

            // The sort must come before notifyDataSetChanged so the list view redraws in the
            // sorted order.
            sortDevices(adapter);
            adapter.notifyDataSetChanged();
        } else {
            // Bluetooth is unavailable, but demo mode is active, so only the demo entry is listed.
            if (DemoConnection.isDemoMode()) {
                BluetoothDeviceItem device = new BluetoothDeviceItem(null);
                device.name = getString(R.string.vitual_sensor_name);
                device.address = getString(R.string.vitual_sensor_text);
                devices.add(device);
                sortDevices(adapter);
                adapter.notifyDataSetChanged();
            } else {
                // With true the switcher brings textNoBluetooth to the front, advancing only if
                // the paired list is the current view.
                setListVisible(true);
            }
        }
    }

    /**
     * A ViewSwitcher holds two children, so showNext toggles between them. Checking the current
     * view first makes repeated calls with the same argument leave the display unchanged.
     */
    private void setListVisible(boolean visible) {
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.btSwitcher);
        if (visible) {
            if (switcher.getCurrentView().getId() == R.id.pairedList)
                switcher.showNext();
        } else {
            if (switcher.getCurrentView().getId() == R.id.textNoBluetooth)
                switcher.showNext();
        }
    }

    @Override
    protected void onPause() {
        // The controller's listeners are cleared before the activity leaves the foreground.
        // onResume binds it again.
        commService.setListeners((ServiceEvent) null, (MeasureListener) null);
        super.onPause();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // action_reset drops every controller connection and reports the item as handled.
        if (item.getItemId() == R.id.action_reset) {
            commService.disconnectAll();
        } else if (item.getItemId() == R.id.action_help) {
            showHelpDialog();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sorts by display name with the case-sensitive String.compareTo, so "Zeta" comes before
     * "alpha". A pair where either name is null compares as equal.
     */
    private void sortDevices(ArrayAdapter<BluetoothDeviceItem> adapter) {
        adapter.sort(new Comparator<BluetoothDeviceItem>() {
            public int compare(BluetoothDeviceItem lhs, BluetoothDeviceItem rhs) {
                int result = 0;

                if (lhs != null && rhs != null && lhs.name != null && rhs.name != null) {
                    result = lhs.name.compareTo(rhs.name);
                }

                return result;
            }
        });
    }

    /**
     * If no activity handles the Bluetooth settings intent, the ActivityNotFoundException is
     * swallowed and the click does nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.buttonSave) {
            try {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (ActivityNotFoundException nfe) {
            }
        } else if (v.getId() == R.id.buttonHelp) {
            showHelpDialog();
        }
    }

    /**
     * Shows the pairing help as a modal dialog, themed by API level. The OK button only closes the
     * dialog.
     */
    private void showHelpDialog() {
        ContextThemeWrapper ctx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            ctx = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        }

        // The empty handler is wrapped so the dialog drops its reference to it once the dialog
        // window detaches.
        DetachableClickListener listener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Nothing
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setIcon(R.drawable.ic_action_help)
                .setTitle(R.string.bt_pair_title)
                .setMessage(R.string.bt_pair_description)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .create();

        dialog.show();
        // Binding happens after show so the dialog window and its decor view exist when the detach
        // listener is registered.
        listener.bindToDialog(dialog);
    }

    private void finishWithDevice(BluetoothDevice device) {
        Intent result = new Intent();

        // With EXTRA_RESET_CONNECTION set, every existing connection is dropped before the choice
        // is returned.
        if (getIntent() != null)
            if (getIntent().getExtras() != null)
                if (getIntent().getExtras().getBoolean("EXTRA_RESET_CONNECTION", false)) {
                    commService.disconnectAll();
                }

        if (device != null) {
            boolean rfmSetup = false;
            String name = device.getName();
            if ((name != null) && !name.isEmpty()) {
                name = name.toLowerCase();
                // The test ignores case, so a device named "PRITENIX RF-Module 2" sets RFM_SETUP
                // to true.
                rfmSetup = name.contains("rf-module");
            }

            result.putExtra("TYPE", "BT");
            result.putExtra("NAME", device.getName());
            // The extra is read under the key "ADRESS" as spelled here, and callers must use the
            // same key.
            result.putExtra("ADRESS", device.getAddress());
            result.putExtra("RFM_SETUP", rfmSetup);
        } else {
            // A null device means the demo entry was chosen, so the name and address come from the
            // same string resources as in the list.
            result.putExtra("TYPE", "DEMO");
            result.putExtra("NAME", getString(R.string.vitual_sensor_name));
            result.putExtra("ADRESS", getString(R.string.vitual_sensor_text));
            result.putExtra("RFM_SETUP", false);
        }

        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Lowercases the name and then tests substrings. A null or empty include list passes every
     * name; otherwise at least one include entry must occur. A matching exclude entry then rejects
     * the name. Filter entries are used as given, so only lowercase ones can match. For example,
     * "PRITENIX Sensor" with include {"sensor"} passes, and adding exclude {"pritenix"} rejects
     * it.
     */
    private boolean matchesFilter(BluetoothDevice device, String[] includeFilter, String[] excludeFilter) {
        boolean result = false;

        if (device != null) {
            String name = device.getName();
            if (name != null) {
                name = name.toLowerCase();
                result = true;

                if (includeFilter != null && includeFilter.length != 0) {
                    result = false;
                    for (String include : includeFilter) {
                        if (name.contains(include)) {
                            result = true;
                            break;
                        }
                    }
                }

                if (excludeFilter != null && excludeFilter.length != 0) {
                    for (String exclude : excludeFilter) {
                        if (name.contains(exclude)) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
}
