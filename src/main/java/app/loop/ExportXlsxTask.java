/*
 * Exports to XLSX either one link with its sensors or a single sensor, chosen by looking up a
 * uuid. It gathers the matching channels, builds for each active experiment a copy holding only
 * those channels' chart points and table values, and passes these to XlsxExporter with localized
 * sheet names. Results go back to MainActivity through the main looper: first a success or failure
 * message, then the loading dialog's dismissal after a two-second pause. A successful export is
 * held on screen for at least one second from startTime.
 */
package app.loop;

import android.os.Handler;
import android.os.Looper;

import app.chart.ChartSeries;
import app.chart.GraphController;
import app.chart.SeriesEntry;
import app.core.Channel;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.PreferencesHelper;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.index.XlsxExporter;
import app.links.Link;
import app.links.SensorEntry;
import app.log.Logger;
import app.sync.DeviceEntry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class ExportXlsxTask implements Runnable {
    private final MainPresenter presenter;
    /**
     * Id of either a link or a single sensor; run decides which by trying the link lookup first.
     */
    private final UUID uuid;
    private final FileOutputStream stream;
    private final String fileName;
    private final long startTime;

    public ExportXlsxTask(MainPresenter presenter, UUID uuid, FileOutputStream stream, long startTime, String fileName) {
        this.presenter = presenter;
        this.uuid = uuid;
        this.stream = stream;
        this.startTime = startTime;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        int[] sensorIndices;

        List<Channel> sensors = new ArrayList<>();
        List<Link> links = new ArrayList<>();
        Link link = LinkManager.getInstance().findLink(this.uuid);
        // A uuid that matches no link is treated as a sensor id. If it matches neither, the method
        // closes the stream, reports a failed export and returns without writing anything.
        if (link == null) {
            Channel sensor = LibHelper.getManager().findSensorByUuid(this.uuid);
            if (sensor == null) {
                try {
                    this.stream.close();
                } catch (IOException e) {
                    Logger.logDebugThrowable(e);
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) presenter.view).updateExportMessage(fileName, false);
                    }
                });
                // In the unknown-uuid case the dismissal is delayed by the handler instead of by
                // sleeping this thread, so the method can return at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) presenter.view).dismissLoadingDialog();
                    }
                }, 2000);
                return;
            }

            sensors.add(sensor);
        } else {
            // Link sensors whose channel can't be found are skipped, so the sensors list can be
            // shorter than link.sensors or even empty.
            for (SensorEntry row : link.sensors) {
                Channel channel = LibHelper.getManager().findSensorByUuid(row.sensorId);
                if (channel == null) {
                    continue;
                }
                sensors.add(channel);
            }
            links.add(link);
        }

        // Ids of the shown device entries in their display order; a sensor's position in this list
        // is taken as its column in each experiment's table rows.
        List<UUID> shown = new ArrayList<>();
        for (DeviceEntry entry : app.sync.DeviceManager.getInstance().getShownEntries()) {
            shown.add(entry.deviceId);
        }
        List<Experiment> experiments = new ArrayList<>();
        // Inactive experiments are left out of the export entirely.
        for (Experiment experiment : ExperimentManager.getInstance().experiments) {
            if (!experiment.active) {
                continue;
            }

            // Throws NullPointerException when the presenter has no chart controller, before any
            // file content is written.
            GraphController controller = this.presenter.chartController;
            Objects.requireNonNull(controller);
            // Copy of the experiment holding only the points of the exported sensors, keyed by sensor index
            Experiment filtered = new Experiment(UUID.randomUUID(), experiment.title, "");
            int count = sensors.size();
            for (int i = 0; i < count; ++i) {
                Channel sensor = sensors.get(i);
                // Series are matched by sensor uuid and their entries by source experiment; if
                // several entries match, the last one put under index i is kept.
                for (ChartSeries series : controller.series) {
                    if (!series.id.equals(sensor.uuid)) {
                        continue;
                    }
                    for (SeriesEntry entry : series.entries) {
                        if (!entry.source.equals(experiment)) {
                            continue;
                        }
                        filtered.pointsByIndex.put(i, entry.values);
                    }
                }
            }
            // The table rows too, each with the exported sensors' values in their order, read
            // from a sensor's place among the shown entries as the all-sensors export reads them.
            for (int row = 0; row < experiment.size(); ++row) {
                String name = experiment.getName(row);
                String[] values = experiment.getValues(name);
                // Each row gets count slots. For example, with shown ids [A, B, C] and C as the
                // only exported sensor, column is 2 and slot 0 receives values[2]; a sensor that
                // isn't shown, or whose column is past the row's length, leaves its slot unset.
                filtered.addSeries(name, count);
                for (int i = 0; i < count; ++i) {
                    int column = shown.indexOf(sensors.get(i).uuid);
                    if (column >= 0 && column < values.length) {
                        filtered.setValue(name, i, values[column]);
                    }
                }
            }
            experiments.add(filtered);
        }

        // Identity indices matching the keys used in filtered.pointsByIndex, e.g. three sensors give
        // {0, 1, 2}.
        sensorIndices = new int[sensors.size()];
        for (int i = 0; i < sensors.size(); ++i) {
            sensorIndices[i] = i;
        }

        ContextHelper helper = ContextHelper.getInstance();

        // Sheet titles in the order the exporter takes them: summary table, chart, time and link.
        String[] names = new String[4];
        names[0] = helper.getString(R.string.EXPORT_XLSX_SUMMARY_TABLE);
        names[1] = helper.getString(R.string.EXPORT_XLSX_CHART);
        names[2] = helper.getString(R.string.EXPORT_XLSX_TIME);
        names[3] = helper.getString(R.string.EXPORT_XLSX_LINK);

        // Graph mode NEW is passed to the exporter as 2, any other mode as 1.
        PreferencesHelper.ExperimentMode mode = PreferencesHelper.getInstance().getGraphMode();

        try {
            XlsxExporter.export(
                    this.stream,
                    sensors,
                    links,
                    experiments,
                    sensorIndices,
                    true,
                    mode == PreferencesHelper.ExperimentMode.NEW ? 2 : 1,
                    names);
            this.stream.close();
            long endTime = new Date().getTime();
            long duration = endTime - this.startTime;
            // Same one-second minimum as for a fast export: one done in 400 ms sleeps 600 ms more.
            if (duration < 1000) {
                try {
                    Thread.sleep(1000 - duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) presenter.view).updateExportMessage(fileName, true);
                }
            });
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) presenter.view).updateExportMessage(fileName, false);
                }
            });
        } finally {
            // Closing here covers the path where export throws before the close in the try block.
            try {
                this.stream.close();
            } catch (IOException e) {
                Logger.logDebugThrowable(e);
            }
        }

        // Pause so the result message stays visible before the loading dialog is dismissed.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) presenter.view).dismissLoadingDialog();
            }
        });
    }
}
