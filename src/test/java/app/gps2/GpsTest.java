/*
 * Drives the app under Robolectric to check that location fixes become the Position, Altitude and
 * Speed rows of the GPS device, that the GPS screen shows the latest fix, and how permissions and
 * the GPS switch govern listening. start grants permissions and enables the GPS provider before
 * launching the activity, so both are in place when it starts. switchGps then flips the
 * general-settings switch and returns the sensor list of the experiment tab. fix feeds a Location
 * through the shadow LocationManager, shown renders the list rows as strings, and listening checks
 * whether any GPS listener is registered.
 */
package app.gps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.rl4android.main.App.in;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.SensorConfig;
import app.gps.GpsFragment;
import app.sensor.list.SensorListFragment;
import app.settings.GeneralSettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;

/**
 * GPS as a device (job 18) and the GPS screen (job 30), with the phone's location as Robolectric
 * plays it: the GPS provider on, fixes given by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class GpsTest {

    /**
     * The denial test hands this array back as denied, and its first entry is the permission the
     * activity must have asked for.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    MainActivity activity;
    /**
     * Shadow of the application's LocationManager; the listeners the app registers and the fixes
     * the test simulates both pass through it.
     */
    ShadowLocationManager gps;

    @After
    public void end() {
        App.reset();
    }

    /**
     * With true, coarse and fine location are both granted before App.start. With false nothing is
     * granted here, so a test may grant coarse alone beforehand, as the network-fix test does.
     */
    void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = App.start();
    }

    /** The GPS switch of the general settings, then the experiment tab with its sensor list. */
    SensorListFragment switchGps() {
        // The switch toggles, so a second call turns GPS off again, which the first test relies
        // on.
        activity.settingsButton.performClick();
        App.idle();
        ((GeneralSettingsFragment) in(activity, R.id.layout_content_container)).gpsSwitch.performClick();
        App.idle();
        activity.experimentButton.performClick();
        App.idle();
        return (SensorListFragment) in(activity, R.id.layout_control_container);
    }

    /** GPS on: the GPS device's channels are listed once its search has added it, ready to measure. */
    SensorListFragment switchGpsOn() throws InterruptedException {
        SensorListFragment list = switchGps();
        // Three rows: Position, Altitude and Speed.
        App.until(() -> shown(list).size() == 3);
        return list;
    }

    /**
     * True while any listener is registered with the GPS provider; the tests use it to show that
     * switching GPS off or a denial leaves none.
     */
    boolean listening() {
        return !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }

    void fix(double latitude, double longitude, double altitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        // Both timestamps come from the current clocks, so the fix carries the present moment.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
    }

    /** What the sensor list shows, a "title value unit" line a sensor. */
    static List<String> shown(SensorListFragment list) {
        List<String> rows = new ArrayList<>();
        RecyclerView view = list.recyclerView;
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            // Each row is title, space, value, space, unit. The single-line and multiline views
            // are both appended, and text gives an empty string for whichever is hidden, so only
            // the visible one counts. Position's multiline value and unit give "Position
            // 55°45′0″\n37°36′36″ N\nE".
            rows.add(text(row, R.id.text_title) + " " + text(row, R.id.text_value) + text(row, R.id.text_value_multiline)
                    + " " + text(row, R.id.text_si) + text(row, R.id.text_si_multiline));
        }
        return rows;
    }

    static String text(View row, int id) {
        View view = row.findViewById(id);
        // A missing or non-visible view gives an empty string instead of failing, which is why the
        // denial test expects "Position  " with two spaces.
        return view == null || view.getVisibility() != View.VISIBLE ? "" : ((TextView) view).getText().toString();
    }

    @Test
    public void fixesBecomeGpsChannelValuesWhileMeasuringUntilGpsIsSwitchedOff() throws InterruptedException {
        start(true);
        SensorListFragment list = switchGpsOn();
        fix(55.75, 37.61, 150, 1.5f);
        activity.playButton.performClick();
        // 55.75° is 55° plus 0.75 × 60 = 45′ and 0″. 37.61° is 37° plus 36.6′, that is 36′ and 0.6
        // × 60 = 36″.
        App.until(() -> shown(list).equals(List.of("Position 55°45′0″\n37°36′36″ N\nE",
                "Altitude 150 m", "Speed 1.5 m/s")));
        // 55.76 gives 45.6′ = 45′36″ and 37.62 gives 37.2′ = 37′12″, so the rows follow each new
        // fix while measuring.
        fix(55.76, 37.62, 160, 2.5f);
        App.until(() -> shown(list).equals(List.of("Position 55°45′36″\n37°37′12″ N\nE",
                "Altitude 160 m", "Speed 2.5 m/s")));

        // The second play click stops measuring before GPS is switched off; after that the list
        // must empty and no GPS listener may remain.
        activity.playButton.performClick();
        SensorListFragment after = switchGps();
        App.until(() -> shown(after).isEmpty() && !listening());
    }

    @Test
    public void theGpsScreenShowsTheLatestFix() throws InterruptedException {
        start(true);
        SensorListFragment list = switchGpsOn();
        fix(55.75, 37.61, 150, 1.5f);
        activity.playButton.performClick();
        App.until(() -> shown(list).get(1).equals("Altitude 150 m"));
        // A southern, western fix: -33.86 becomes 33° with 0.86 × 60 = 51.6′, shown as 51′36 S.
        // -151.21 becomes 151°12′36 W. The screen keeps both decimals in brackets.
        fix(-33.86, -151.21, 40, 3f);
        App.until(() -> shown(list).get(1).equals("Altitude 40 m"));
        // Row 0 is Position; the image button then opens the GPS screen for it.
        list.recyclerView.getChildAt(0).performClick();
        App.idle();
        activity.imageButton.performClick();
        App.idle();
        GpsFragment screen = (GpsFragment) in(activity, R.id.layout_content_container);
        assertEquals(List.of("33°51′36 S", "(-33.86)", "151°12′36 W", "(-151.21)"), App.texts(screen.getView()));
    }

    @Test
    public void withOnlyApproximateLocationTheNetworkFixesReachTheGpsChannels() throws InterruptedException {
        // Coarse location only, granted before start(false) so it is in place at launch. The fix
        // comes from the network provider and carries only a position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start(false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SensorListFragment list = switchGpsOn();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        gps.simulateLocation(location);
        activity.playButton.performClick();
        App.until(() -> shown(list).get(0).equals("Position 55°45′0″\n37°36′36″ N\nE"));
    }

    @Test
    public void wholeSecondsThatRoundToAMinuteCarryIntoTheMinutes() {
        // 55.7666° gives 45.996′, that is 45′ and 59.76″. The seconds round to 60, which must
        // carry into 46′0″. The negative longitude takes the same path to 37′0″ and keeps its
        // sign.
        GpsTracker tracker = new GpsTracker();
        tracker.latitude = 55.7666;
        tracker.longitude = -37.6166;
        List<SensorConfig.ExtraData> items = tracker.getPositionItems();
        assertEquals(List.of("55°46′0″", "-37°37′0″"), List.of(items.get(4).value, items.get(5).value));
    }

    @Test
    public void withLocationDeniedTheRequestRunsAndNoFixReachesTheGpsChannels() throws InterruptedException {
        start(false);
        // The Bluetooth button makes the activity ask for fine location. The test answers that
        // request as denied, with code 1.
        activity.bluetoothButton.performClick();
        App.idle();
        assertEquals(LOCATION[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        SensorListFragment list = switchGpsOn();
        fix(55.75, 37.61, 150, 1.5f);
        activity.playButton.performClick();
        // With the permission denied no listener is registered and the fix never arrives: position
        // and altitude stay empty and the speed is 0.
        App.until(() -> shown(list).equals(List.of("Position  ", "Altitude  m", "Speed 0 m/s")));
        assertFalse(listening());
    }
}
