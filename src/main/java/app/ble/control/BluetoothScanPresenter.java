/*
 * Connects the Bluetooth filter page to the device list. It casts the view to BleFilterFragment to
 * switch its widgets and dialogs, and sends filter and sort choices to the DeviceListView
 * controller. It also copies those choices into the EventRelay singleton, and onReady reads them
 * back to fill the page. Scans are started through the BleManager from LibHelper. The constructor
 * links itself into the fragment, but activity and controller are set separately and must be
 * assigned before the methods that dereference them are called.
 */
package app.ble.control;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ble.device.BleManager;
import app.device.EventRelay;
import app.device.LibHelper;
import app.loop.ScreenHost;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

// Control
//   presenter

public class BluetoothScanPresenter implements BleFilterView {

    public BleFilterPageView view;
    public ScreenHost  activity;
    public DeviceListView controller;

    /**
     * The view must really be a BleFilterFragment. The cast here, and the casts in every method,
     * throw ClassCastException for any other implementation.
     */
    public BluetoothScanPresenter(BleFilterPageView view) {
        this.view = view;
        ((BleFilterFragment)view).presenter = this;
    }

    // View interface

    @Override
    public void startSearch() {
        // включить блтуз, если выключен

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The default adapter is null on hardware without Bluetooth; then no enable is attempted
        // and the scan is still requested.
        if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled()))
            // включить силой блутуз
            bluetoothAdapter.enable();

        // показать лоадингдиалог

        ((BleFilterFragment)view).showLoadingDialog();
        // Unselected entries are dropped before the new scan, so only selected devices stay in the
        // list while results arrive.
        controller.clearUnselected();

        // The scan start is delayed by about 100 ms on a worker thread, then posted to the main
        // looper, so startScan itself always runs on the UI thread after the loading dialog has
        // been requested.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interruption only prints the trace; the post below still runs and the
                    // scan still starts.
                    e.printStackTrace();
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        LibHelper.getBleManager().startScan();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPermissionResult(boolean result) {
        // A denied result changes nothing, so the hidden list and the no-permission text set by
        // onReady stay as they are.
        if (result) {
            BleFilterFragment fragment = (BleFilterFragment)view;

            fragment.scrollLayout.setVisibility(View.VISIBLE);
            fragment.noPermissionText.setVisibility(View.GONE);

            if (!((BleFilterFragment)view).isGpsEnabled())
                ((BleFilterFragment)view).showLocationDialog();
        }
    }

    @Override
    public void onReady() {
        // With fine location granted, the device list is shown and a location dialog appears if
        // GPS is off. Otherwise the list is hidden and permission is requested with request code
        // 1.
        Context context = ((BleFilterFragment)view).getContext();

        if ((context != null) && (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            BleFilterFragment fragment = (BleFilterFragment)view;

            fragment.scrollLayout.setVisibility(View.VISIBLE);
            fragment.noPermissionText.setVisibility(View.GONE);

            if (!((BleFilterFragment)view).isGpsEnabled())
                ((BleFilterFragment)view).showLocationDialog();
        }
        else {
            BleFilterFragment fragment = (BleFilterFragment)view;

            fragment.scrollLayout.setVisibility(View.GONE);
            fragment.noPermissionText.setVisibility(View.VISIBLE);

            Activity act = ((BleFilterFragment)view).getActivity();

            if (act != null)
                ActivityCompat.requestPermissions(
                        act,
                        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                        1);
        }

        // Runs whatever the permission outcome, so the filter fields are always refilled from the
        // relay; null values are shown as empty text.
        EventRelay relay = EventRelay.getInstance();

        String serial = relay.deviceName;
        String device = relay.deviceAddress;

        if (serial == null)
            serial = "";

        if (device == null)
            device = "";

        BleFilterFragment fragment = ((BleFilterFragment)view);
        fragment.serialNumberEdit.setText(serial);
        fragment.deviceNameEdit.setText(device);

        fragment.selectSortMode(relay.transport);
    }

    @Override
    public void clearFilter() {
        // Empty strings, not null, are stored, so a later onReady shows blank fields without
        // relying on its null checks.
        EventRelay.getInstance().deviceAddress = "";
        EventRelay.getInstance().deviceName = "";

        BleFilterFragment fragment = ((BleFilterFragment)view);
        fragment.serialNumberEdit.setText("");
        fragment.deviceNameEdit.setText("");

        controller.setFilterValues("", "");
    }

    @Override
    public void setSortMode(SortMode mode) {
        // set panel and controller

        EventRelay.getInstance().transport = mode;

        BleFilterFragment page = ((BleFilterFragment)view);

        // The panel and the controller are updated together, so the highlighted mode always
        // matches the list ordering.
        page.selectSortMode(mode);
        controller.setSortMode(mode);
    }

    @Override
    public void onFilterChanged(String serial, String device) {
        // The device value goes to deviceAddress and the serial value to deviceName. This is the
        // same pairing that onReady reads back into serialNumberEdit and deviceNameEdit.
        EventRelay.getInstance().deviceAddress = device;
        EventRelay.getInstance().deviceName = serial;

        controller.setFilterValues(serial, device);
    }

    @Override
    public void restartScan() {
        BleManager manager = LibHelper.getBleManager();

        // The manager is refreshed before its ready state is recomputed; updateBleReady can then
        // report back through setBleReady.
        manager.refresh();
        manager.updateBleReady();
    }

    @Override
    public void onCancelLocation() {
        BleFilterFragment fragment = ((BleFilterFragment)view);

        // The dialog is dismissed and released only while it is showing; a hidden dialog keeps its
        // reference.
        if (fragment.locationDialog != null)
            if (fragment.locationDialog.isShowing()) {
                fragment.locationDialog.dismiss();
                fragment.locationDialog = null;
            }
    }

    @Override
    public void setBleReady(boolean ready) {
        // Ready closes an open loading dialog and resets the search label. Not ready shows the
        // dialog again through showLoadingDialog.
        if (ready) {
            BleFilterFragment fragment = (BleFilterFragment)view;

            if (fragment.loadingDialog != null)
                if (fragment.loadingDialog.isShowing()) {
                    fragment.searchText.setText(R.string.LEFT_CONTROL_BLUETOOTH_SEARCH_DEVICE);
                    fragment.loadingDialog.dismiss();
                    fragment.loadingDialog = null;
                }
        }
        else
            ((BleFilterFragment)view).showLoadingDialog();
    }

    /**
     * The activity must be a MainActivity, because the cast is unconditional. The location dialog
     * is closed after the settings screen is launched.
     */
    @Override
    public void openLocationSettings() {
        // intent

        ((MainActivity)activity).startActivity(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        // dismiss

        BleFilterFragment fragment = ((BleFilterFragment)view);

        if (fragment.locationDialog != null)
            if (fragment.locationDialog.isShowing()) {
                fragment.locationDialog.dismiss();
                fragment.locationDialog = null;
            }
    }
}
