package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.device.BleDevice2;
import app.chart.ChartSeries;
import app.loop.MainLoop;
import app.loop.MainPresenter;
import app.prefs.SettingsManager;
import app.sensor.list.SensorListFragment;
import app.table.TableFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.ble.BleSensor;

/**
 * The settings tab: general settings and duration, graph, language, theme and about (job 26).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class SettingsTest {

    MainActivity activity;
    BleSensor[] sensors;
    BleDevice2 device;

    @After
    public void end() {
        App.reset();
    }

    /**
     * Must run before section, which clicks through the activity set here; App.connect returns
     * only once the physics sensor, serial 1210034, has finished connecting.
     */
    void connect() throws InterruptedException {
        sensors = App.bleSensors();
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
    }

    /** The settings tab, then a row of its menu: the section's screen. */
    View section(int row) {
        activity.settingsButton.performClick();
        App.idle();
        // The menu lives in the control container and the chosen section's screen takes the
        // content container, so each idle lets a fragment transaction finish before the next
        // lookup.
        in(activity, R.id.layout_control_container).getView().findViewById(row).performClick();
        App.idle();
        return in(activity, R.id.layout_content_container).getView();
    }

    @Test
    public void theTimerFormatIntervalAndDurationShapeTheMeasurement() throws InterruptedException {
        connect();
        View general = section(R.id.layout_general_settings);
        general.findViewById(R.id.layout_timer_format_min).performClick();
        general.findViewById(R.id.layout_timer_interval_1000).performClick();
        App.idle();
        general.findViewById(R.id.layout_experiment_duration).performClick();
        App.idle();
        // The duration editor opens as a new screen in the content container, so the field is
        // looked up there rather than in general; App.type ends the input with Done, as the
        // keyboard would.
        App.type(in(activity, R.id.layout_content_container).getView().findViewById(R.id.edit_duration), "3");

        // Measuring stops by itself at 3 s, with a row a second, the clock in minutes and seconds.
        activity.experimentButton.performClick();
        App.idle();
        activity.playButton.performClick();
        // The loop must reach PAUSE by itself with its time above zero, so a pause state seen
        // before any time has counted does not end the wait.
        App.until(() -> MainLoop.getInstance().state == MainLoop.LoopState.PAUSE && MainLoop.getInstance().time > 0);
        // (A tick late on a busy machine may take it a second further.)
        int time = (int) MainLoop.getInstance().time;
        assertTrue(time >= 3 && time <= 4);
        // With time 3 the clock must read 00:03, in the minutes-and-seconds format chosen above.
        assertEquals(String.format("00:%02d", time), activity.experimentTimeText.getText().toString());
        activity.tableButton.performClick();
        App.idle();
        TableFragment table = (TableFragment) in(activity, R.id.layout_content_container);
        List<String> times = new ArrayList<>();
        // The first four rows must be one a second from zero, 0.00 to 3.00, as the 1000 ms
        // interval gives.
        for (int i = 0; i < 4; i++) {
            times.add(App.texts(table.tableView.getChildAt(i)).get(0));
        }
        assertEquals(List.of("0.00", "1.00", "2.00", "3.00"), times);
    }

    @Test
    public void theLanguageSwitchesTheScreensAndTheSensorNames() throws InterruptedException {
        connect();
        ((ViewGroup) section(R.id.layout_language).findViewById(R.id.layout_language_container)).getChildAt(0).performClick();
        App.idle();
        assertEquals("Настройки", activity.controlTitle.getText().toString());
        activity.experimentButton.performClick();
        App.idle();
        assertEquals(List.of("Напряжение  В", "Температура  °C"), App.rows((SensorListFragment) in(activity, R.id.layout_control_container)));

        ((ViewGroup) section(R.id.layout_language).findViewById(R.id.layout_language_container)).getChildAt(2).performClick();
        App.idle();
        assertEquals("Settings", activity.controlTitle.getText().toString());
        activity.experimentButton.performClick();
        App.idle();
        assertEquals(List.of("Voltage  V", "Temperature  °C"), App.rows((SensorListFragment) in(activity, R.id.layout_control_container)));
    }

    @Test
    public void theGraphTypeThemeAndAboutShowWhatTheyHold() throws InterruptedException {
        connect();
        // Points only: the sensor's line draws its points.
        section(R.id.layout_graph_settings).findViewById(R.id.layout_graph_type_points).performClick();
        App.idle();
        activity.experimentButton.performClick();
        App.idle();
        ChartSeries voltage = ((MainPresenter) activity.presenter).chartController.findSeries(device.findChannelByCode("0A05").uuid);
        assertTrue(voltage.entries.get(0).dataSet.I);

        // The one theme there is, chosen.
        assertTrue(section(R.id.layout_theme).findViewById(R.id.layout_theme_dark).isSelected());

        View about = section(R.id.layout_about);
        assertEquals("4.13", ((TextView) about.findViewById(R.id.text_current_version_value)).getText().toString());
        assertEquals(activity.getString(R.string.RIGHT_SETTINGS_ABOUT_NO_UPDATES), ((TextView) about.findViewById(R.id.text_update_message)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.text_update_link).getVisibility());
        // An update that the settings manager holds.
        SettingsManager.instance.enabled = true;
        SettingsManager.instance.summary = "4.14";
        SettingsManager.instance.downloadLink = "RL4 4.14";
        about = section(R.id.layout_about);
        assertEquals("New version available: 4.14", ((TextView) about.findViewById(R.id.text_update_message)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.text_update_link).getVisibility());
    }
}
