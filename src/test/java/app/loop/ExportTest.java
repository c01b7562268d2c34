package app.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import app.sensor.list.SensorListFragment;
import app.table.SettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.ble.BleSensor;

/**
 * The xlsx export through the document picker, of every shown sensor and of one (job 23).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class ExportTest {

    /**
     * A fresh directory for each test, so a workbook from one test is never read by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The activity, sensors and list stay null until measure() sets them, so every test must call
     * it first.
     */
    MainActivity activity;
    BleSensor[] sensors;
    SensorListFragment list;

    @After
    public void end() {
        // Runs after every test, so the next one starts from App's reset state whatever this one
        // left behind.
        App.reset();
    }

    /** The physics sensor connected and measured until the list shows 0.5 V. */
    void measure() throws InterruptedException {
        sensors = App.bleSensors();
        activity = App.scan(sensors);
        App.connect(activity, "1210034");
        activity.experimentButton.performClick();
        App.idle();
        // The cast throws ClassCastException if the control container holds anything but the
        // sensor list once the experiment tab is open.
        list = (SensorListFragment) in(activity, R.id.layout_control_container);
        activity.playButton.performClick();
        App.until(() -> App.rows(list).contains("Voltage 0.5 V"));
        // The second click on the same button pauses the loop, so the exported values no longer
        // change.
        activity.playButton.performClick();
        App.idle();
    }

    /** The table settings' export button, and the document picked. */
    void exportTable(String name, FileOutputStream stream) {
        activity.tableButton.performClick();
        App.idle();
        ((SettingsFragment) in(activity, R.id.layout_control_container)).exportButton.performClick();
        App.pick(activity, name, stream);
    }

    boolean says(int message, String name) {
        // This is false rather than throwing while loadingText is null. Success and error messages
        // share this check and differ only in their resource id, each formatted with the document
        // name.
        return activity.loadingText != null
                && activity.loadingText.getText().toString().equals(activity.getString(message, name));
    }

    @Test
    public void theTablesExportWritesTheRunsValuesSummaryAndChart() throws Exception {
        measure();
        File file = folder.newFile("run.xlsx");
        exportTable("run.xlsx", new FileOutputStream(file));
        App.until(() -> says(R.string.XLSX_EXPORT_SUCCESS, "run.xlsx"));

        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            // The first three rows of the summary are the run's title, the header with all
            // measured columns and the single point at time 0; subList throws if there are fewer
            // rows.
            assertEquals(List.of("Experiment 1", "Time Voltage, V Temperature, °C", "0 0.5 20"),
                    App.cells(book.getSheet("Summary table")).subList(0, 3));
            XSSFSheet chart = book.getSheet("Chart");
            assertEquals(List.of("Time Voltage, V Temperature, °C", "0 0.5 20"), App.cells(chart).subList(0, 2));
            // The Chart sheet must carry exactly one chart in its drawing, not just the copied
            // values.
            assertEquals(1, chart.getDrawingPatriarch().getCharts().size());
        }
    }

    @Test
    public void aSensorsExportHoldsItsPointsAndTheListFollowsOnAfterThePicker() throws Exception {
        measure();
        // The graph export of the sensor settings at index 1, whose workbook below holds only the
        // temperature column.
        App.settings(activity, 1).getView().findViewById(R.id.button_export_graph).performClick();
        File file = folder.newFile("temperature.xlsx");
        App.pick(activity, "temperature.xlsx", new FileOutputStream(file));
        App.until(() -> says(R.string.XLSX_EXPORT_SUCCESS, "temperature.xlsx"));
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            assertEquals(List.of("Experiment 1", "Time Temperature, °C", "0 20"),
                    App.cells(book.getSheet("Summary table")).subList(0, 3));
            XSSFSheet chart = book.getSheet("Chart");
            // Unlike the table export, this checks two chart rows, at times 0 and 0.1.
            assertEquals(List.of("Time Temperature, °C", "0 20", "0.1 20"), App.cells(chart).subList(0, 3));
            assertEquals(1, chart.getDrawingPatriarch().getCharts().size());
        }

        // Back from the picker, the list still follows the measurement.
        sensors[0].slots[1].reading = 1400;
        activity.playButton.performClick();
        App.until(() -> App.rows(list).contains("Temperature 30 °C"));
    }

    @Test
    public void aDocumentThatCannotBeWrittenIsReported() throws Exception {
        measure();
        File file = folder.newFile("locked.xlsx");
        // The descriptor comes from a RandomAccessFile opened with "r", so the stream cannot write
        // and the export has to end in the error message.
        exportTable("locked.xlsx", new FileOutputStream(new RandomAccessFile(file, "r").getFD()));
        App.until(() -> says(R.string.XLSX_EXPORT_ERROR, "locked.xlsx"));
        // The failed export leaves the file as folder.newFile made it, 0 bytes long.
        assertEquals(0, file.length());
    }
}
