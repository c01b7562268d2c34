/*
 * Exercises links of sensors through the UI: building a link on the link tab, choosing it in the
 * experiment tab's selector so the graph draws it, setting and exporting its axes, and how a link
 * copes with a sensor unplugged elsewhere. Each test first connects a scanned BLE device through
 * connect. addLink builds the voltage-and-temperature link that the selector test reuses. captions
 * and axes read the link back from its views and from the Link model, so the tests can compare
 * both.
 */
package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.device.BleDevice2;
import app.chart.GraphController;
import app.core.DeviceGroup;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.mux.UsbHidMonitor;
import app.loop.MainPresenter;
import app.sensor.list.SensorListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import b.b.a.a.c.YAxis;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.rl.rl4.R;
import ru.rl.rl4android.graph.RlGraph;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.ble.BleSensor;
import standin.usb.SensorBox;

/**
 * Links of sensors: the link tab (job 24), the header's link selector (job 8) and a link's graph
 * settings on the experiment tab (job 21).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LinksTest {

    /**
     * Receives the exported workbook; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainActivity activity;
    BleSensor[] sensors;
    /**
     * The connected device, used to find its channels by code for the graph and visibility checks.
     */
    BleDevice2 device;

    @After
    public void end() {
        App.reset();
    }

    /**
     * Scans the BLE sensors and connects the device with that id; the helpers and tests after it
     * need activity, sensors and device set.
     */
    void connect() throws InterruptedException {
        sensors = App.bleSensors();
        activity = App.scan(sensors);
        device = App.connect(activity, "1210034");
    }

    /** The link tab's add button: a link of the voltage and the temperature, the temperature on Y2. */
    LinkSettingsFragment addLink() {
        activity.linkButton.performClick();
        App.idle();
        activity.addLinkButton.performClick();
        App.idle();
        LinkSettingsFragment settings = (LinkSettingsFragment) in(activity, R.id.layout_content_container);
        // Each click moves the first available sensor into the link, so the second click takes the
        // one that moved up to index 0: voltage first, then temperature.
        settings.availableSensorsLayout.getChildAt(0).performClick();
        App.idle();
        settings.availableSensorsLayout.getChildAt(0).performClick();
        App.idle();
        // Linked rows sit at even child indices, as captions reads them, so child 2 is the
        // temperature.
        settings.linkedSensorsLayout.getChildAt(2).findViewById(R.id.text_axis_y2).performClick();
        App.idle();
        return settings;
    }

    static List<String> captions(ViewGroup sensors) {
        List<String> captions = new ArrayList<>();
        // Only the even children are sensor rows; stepping by 2 skips the odd ones.
        for (int i = 0; i < sensors.getChildCount(); i += 2) {
            captions.add(((TextView) sensors.getChildAt(i).findViewById(R.id.text_sensor_caption)).getText().toString());
        }
        return captions;
    }

    static List<SensorState> axes(Link link) {
        List<SensorState> axes = new ArrayList<>();
        // The states come in the link's own order, so Y1, Y2 means voltage, then temperature.
        for (SensorEntry sensor : link.sensors) {
            axes.add(sensor.state);
        }
        return axes;
    }

    @Test
    public void aLinkIsAddedNamedFilledSelectedAndDeleted() throws InterruptedException {
        connect();
        LinkSettingsFragment settings = addLink();
        // This Link is read again after later clicks and typing, and the assertions expect it to
        // show those changes.
        Link link = LinkManager.getInstance().copyLinks().get(0);
        assertEquals(List.of("Voltage", "Temperature"), captions(settings.linkedSensorsLayout));
        assertEquals(List.of(), captions(settings.availableSensorsLayout));
        assertEquals(List.of(SensorState.Y1, SensorState.Y2), axes(link));
        // One X at most: the temperature on X, the voltage cannot follow it there.
        settings.linkedSensorsLayout.getChildAt(2).findViewById(R.id.text_axis_x).performClick();
        App.idle();
        settings.linkedSensorsLayout.getChildAt(0).findViewById(R.id.text_axis_x).performClick();
        App.idle();
        assertEquals(List.of(SensorState.Y1, SensorState.X), axes(link));

        // Typing the caption renames the link and its row in the list, which also counts the two
        // sensors.
        App.type(settings.captionEdit, "Ohm");
        assertEquals("Ohm", link.title);
        RecyclerView links = ((LinkListFragment) in(activity, R.id.layout_control_container)).linkList;
        assertEquals(List.of("Ohm", "Contains 2 sensors"), App.texts((ViewGroup) links.getChildAt(0).findViewById(R.id.text_link_caption).getParent()));

        // A second link, then the first selected again: its settings.
        activity.addLinkButton.performClick();
        App.idle();
        // A new link is named by its number, so the second one is Link 2.
        assertEquals("Link 2", ((LinkSettingsFragment) in(activity, R.id.layout_content_container)).captionEdit.getText().toString());
        links.getChildAt(0).performClick();
        App.idle();
        assertEquals("Ohm", ((LinkSettingsFragment) in(activity, R.id.layout_content_container)).captionEdit.getText().toString());

        // Both deleted: the placeholder.
        links.getChildAt(1).findViewById(R.id.button_settings).performClick();
        App.idle();
        links = ((LinkListFragment) in(activity, R.id.layout_control_container)).linkList;
        assertEquals(1, links.getChildCount());
        links.getChildAt(0).findViewById(R.id.button_settings).performClick();
        App.idle();
        assertEquals(List.of(), LinkManager.getInstance().copyLinks());
        // With no links left, the content area falls back to the placeholder.
        assertTrue(in(activity, R.id.layout_content_container) instanceof NoLinkFragment);
    }

    @Test
    public void theSelectorShowsTheLinkWhoseSettingsSetItsAxesAndFollowOnAfterItsExport() throws Exception {
        connect();
        addLink();
        activity.experimentButton.performClick();
        App.idle();
        activity.linkSelectorHeader.performClick();
        App.idle();
        // Row 0 of the selector is the all-sensors entry; row 1 is the link just built.
        assertEquals(List.of("All sensors"), App.texts(activity.linkSelectorList.getChildAt(0).findViewById(R.id.layout_link)));
        activity.linkSelectorList.getChildAt(1).findViewById(R.id.layout_link).performClick();
        App.idle();
        // The graph draws the link: the voltage on the left axis, the temperature on the right.
        assertEquals("Link 1", activity.graphTitle.getText().toString());
        assertEquals("V", activity.siY1Text.getText().toString());
        assertEquals("°C", activity.siY2Text.getText().toString());
        GraphController graph = ((MainPresenter) activity.presenter).chartController;
        // 0A05 is the device's voltage channel and 0A06 its temperature; the first entry of each
        // series must hang on the axis its link state chose.
        assertEquals(YAxis.AxisDependency.LEFT, graph.findSeries(device.findChannelByCode("0A05").uuid).entries.get(0).dataSet.d);
        assertEquals(YAxis.AxisDependency.RIGHT, graph.findSeries(device.findChannelByCode("0A06").uuid).entries.get(0).dataSet.d);

        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        activity.playButton.performClick();
        // One measurement is taken so the export has a data row; the second click stops it.
        App.until(() -> App.rows(list).contains("Voltage 0.5 V"));
        activity.playButton.performClick();
        App.idle();
        // The link's settings: Y1 from -1, Y2 up to 60; each axis with 2.5 % of its range beyond.
        app.experiment.ui.LinkSettingsFragment settings = (app.experiment.ui.LinkSettingsFragment) App.settings(activity, 0);
        App.type(settings.editMinY1, "-1");
        App.type(settings.editMaxY2, "60");
        RlGraph chart = (RlGraph) activity.graphView;
        // -1.075 is -1 less 2.5 % of a range of 3, and 61.75 is 60 plus 2.5 % of a range of 70,
        // matching the margin described above.
        assertEquals(-1.075, chart.getAxisLeft().B, 1e-4);
        assertEquals(61.75, chart.getAxisRight().A, 1e-4);

        settings.exportButton.performClick();
        File file = folder.newFile("link.xlsx");
        // The picker is answered with a stream into the temporary file; on success the loading
        // text names the file.
        App.pick(activity, "link.xlsx", new FileOutputStream(file));
        App.until(() -> activity.loadingText != null
                && activity.loadingText.getText().toString().equals(activity.getString(R.string.XLSX_EXPORT_SUCCESS, "link.xlsx")));
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            XSSFSheet sheet = book.getSheet("Chart");
            // The header row, then the single sample: time 0, 0.5 V, 20 °C.
            assertEquals(List.of("Time Voltage, V Temperature, °C", "0 0.5 20"), App.cells(sheet).subList(0, 2));
            // The sensors' chart, then the link's with its two axes.
            assertEquals(2, sheet.getDrawingPatriarch().getCharts().size());
            assertEquals("Link Link 1", sheet.getDrawingPatriarch().getCharts().get(1).getTitleText().getString());
        }

        // Back from the picker, the automatic axis still follows the measurement.
        settings.autoAxisSwitch.performClick();
        App.idle();
        sensors[0].slots[0].reading = 3072;
        activity.playButton.performClick();
        App.until(() -> settings.editMaxY1.getText().toString().equals("1,0"));
    }

    @Test
    public void aSensorIsHiddenAfterALinkedSensorWasUnpluggedElsewhere() throws InterruptedException {
        // Created before connect so the USB group finds the box alongside the BLE device.
        SensorBox box = App.sensorBox();
        connect();
        DeviceGroup usb = LibHelper.getManager().findGroupByClass(UsbHidMonitor.class);
        // Waits until the box and its channels are listed before the uuid of its temperature is
        // read.
        App.until(() -> usb.devices.size() == 1 && usb.devices.get(0).channels.size() > 0);
        UUID boxTemperature = usb.devices.get(0).findChannelByCode("0A06").uuid;
        // A link of the box's temperature, then the box unplugged while the Bluetooth screen shows.
        activity.linkButton.performClick();
        App.idle();
        activity.addLinkButton.performClick();
        App.idle();
        LinkSettingsFragment settings = (LinkSettingsFragment) in(activity, R.id.layout_content_container);
        // The available sensors are tagged by channel uuid, so the box's temperature is picked
        // whatever its position.
        settings.availableSensorsLayout.findViewWithTag(boxTemperature).performClick();
        App.idle();
        assertEquals(boxTemperature, LinkManager.getInstance().copyLinks().get(0).sensors.get(0).sensorId);
        activity.bluetoothButton.performClick();
        App.idle();
        // Unplugged while another screen shows, so the link keeps a uuid the manager no longer
        // finds.
        box.unplug();
        App.until(() -> LibHelper.getManager().findSensorByUuid(boxTemperature) == null);

        // On the desktop the physics sensor's temperature is hidden.
        activity.desktopButton.performClick();
        App.idle();
        RecyclerView list = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        // Clicking the status icon of desktop row 2 must hide the BLE device's 0A06 channel, even
        // though the link still names a sensor that is gone.
        list.getChildAt(2).findViewById(R.id.image_status).performClick();
        App.idle();
        assertFalse(device.findChannelByCode("0A06").config.isVisible);
    }
}
