/*
 * Robolectric tests of the Bluetooth screen. Each test registers sensors with App.bleSensors,
 * starts the activity with App.start and opens the screen with its Bluetooth button. It then
 * drives the filter fragment in the control container and reads the device list fragment in the
 * content container. Scan time passes in App.idle calls, five of which the tests take as the 5 s
 * of one scan. Permissions and the adapter's on/off state are set through Robolectric shadows
 * before opening. App.reset runs after every test through the @After method.
 */
package app.ble.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.rl4android.main.App.in;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;

import app.ble.device.GattManager;
import app.device.LibHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;

/**
 * The Bluetooth screen finds the stand-in sensors in range (job 9).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class BleScanTest {

    /**
     * Used both to grant permissions and as the permission array passed back to
     * onRequestPermissionsResult.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    MainActivity activity;
    BleFilterFragment filter;
    DeviceListFragment list;

    @After
    public void end() {
        App.reset();
    }

    /** Opens the Bluetooth screen, whose list scans on opening, and lets that scan's 5 s pass. */
    void open(boolean bluetooth) {
        // Called before App.start, so the sensors exist when the screen opens and the list's own
        // scan runs.
        App.bleSensors();
        // Passing false lets the first test check that the search button turns the adapter on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        activity = App.start();
        activity.bluetoothButton.performClick();
        // One idle lets the screen's fragments attach before they are looked up in their
        // containers.
        App.idle();
        filter = (BleFilterFragment) in(activity, R.id.layout_control_container);
        list = (DeviceListFragment) in(activity, R.id.layout_content_container);
        for (int i = 0; i < 5; i++) {
            App.idle();
        }
    }

    /** Presses search and lets the 100 ms pause and the 5 s scan pass. */
    void search() throws InterruptedException {
        filter.searchButton.performClick();
        // A real sleep of 300 ms covers the 100 ms pause before the scan with margin. The six idle
        // calls then cover the 5 s scan with one to spare.
        Thread.sleep(300);
        for (int i = 0; i < 6; i++) {
            App.idle();
        }
    }

    /**
     * Keeps only visible devices, as "name address", in adapter order, so the filter and sort
     * assertions see both what is hidden and the order.
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (DeviceInfo device : list.adapter.devices) {
            if (device.visible) {
                rows.add(device.name + " " + device.address);
            }
        }
        return rows;
    }

    @Test
    public void searchTurnsBluetoothOnAndListsTheSensorsForFiveSeconds() throws InterruptedException {
        // Location is granted before opening, so no permission prompt hides the search.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        open(false);
        // The list's own scan on opening hears nothing with Bluetooth off.
        assertEquals(0, list.adapter.getItemCount());

        // A single idle follows, so the assertions below run while the search is still going.
        filter.searchButton.performClick();
        Thread.sleep(300);
        App.idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(filter.loadingDialog.isShowing());
        assertEquals(List.of("121-0034 Wireless lab “Physics”", "121-0071 Wireless lab “Ecology”"), rows());

        // The BLE manager's callback is the GattManager. Its state reads 7 right after the search
        // starts and 1 after five more idle calls. At that point the scanner has no callbacks left
        // and the loading dialog is gone or hidden.
        GattManager gatt = (GattManager) LibHelper.getBleManager().bleCallback;
        assertEquals(7, gatt.state);
        for (int i = 0; i < 5; i++) {
            App.idle();
        }
        assertEquals(1, gatt.state);
        assertTrue(shadowOf(gatt.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(filter.loadingDialog != null && filter.loadingDialog.isShowing());
    }

    @Test
    public void aSearchPressedWhileTheListsOwnScanRunsLastsItsFullFiveSeconds() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        App.bleSensors();
        activity = App.start();
        activity.bluetoothButton.performClick();
        App.idle();
        filter = (BleFilterFragment) in(activity, R.id.layout_control_container);
        GattManager gatt = (GattManager) LibHelper.getBleManager().bleCallback;
        assertEquals(7, gatt.state);

        filter.searchButton.performClick();
        Thread.sleep(300);
        for (int i = 0; i < 4; i++) {
            App.idle();
        }
        // The list's own scan would have ended by now; the search goes on.
        assertEquals(7, gatt.state);
        assertTrue(filter.loadingDialog.isShowing());
        for (int i = 0; i < 2; i++) {
            App.idle();
        }
        assertEquals(1, gatt.state);
    }

    @Test
    public void filterAndSortHeadersHideAndOrderTheRowsAndResetShowsAll() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        open(true);

        // The name header reverses the two rows. The signal header then puts Physics first again.
        View name = filter.getView().findViewById(R.id.layout_device_name);
        name.performClick();
        assertTrue(name.isSelected());
        assertEquals(List.of("121-0071 Wireless lab “Ecology”", "121-0034 Wireless lab “Physics”"), rows());
        filter.getView().findViewById(R.id.layout_signal_level).performClick();
        assertEquals(List.of("121-0034 Wireless lab “Physics”", "121-0071 Wireless lab “Ecology”"), rows());

        // The serial filter alone keeps one row. Adding a name that the remaining row lacks leaves
        // none, so the filters apply together.
        filter.serialNumberEdit.setText("0071");
        assertEquals(List.of("121-0071 Wireless lab “Ecology”"), rows());
        filter.deviceNameEdit.setText("physics");
        assertEquals(List.of(), rows());

        // Reset clears the serial text and shows both rows again.
        filter.resetButton.performClick();
        assertEquals("", filter.serialNumberEdit.getText().toString());
        assertEquals(2, rows().size());
    }

    @Test
    public void withLocationDeniedThePromptShowsAndNothingIsFoundUntilGranted() throws InterruptedException {
        // No permission is granted, so opening requests precise location, shows the no-permission
        // text and hides the search controls.
        open(true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, filter.noPermissionText.getVisibility());
        assertEquals(View.GONE, filter.scrollLayout.getVisibility());

        // The user refuses: the page stays as it is, and no sensor is heard.
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        App.idle();
        assertEquals(View.GONE, filter.scrollLayout.getVisibility());
        assertEquals(0, list.adapter.getItemCount());

        // The user allows it: the search shows and finds the sensors.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, filter.scrollLayout.getVisibility());
        assertEquals(View.GONE, filter.noPermissionText.getVisibility());
        // A new search is needed because the scan run on opening had no permission and found
        // nothing.
        search();
        assertEquals(2, list.adapter.getItemCount());
    }

    @Test
    public void withOnlyApproximateLocationThePromptAsksForPreciseLocation() {
        // Approximate location alone is not enough; the screen still prompts for the precise
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open(true);
        assertEquals(View.VISIBLE, filter.noPermissionText.getVisibility());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
