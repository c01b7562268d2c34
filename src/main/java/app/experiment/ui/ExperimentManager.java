/*
 * Keeps the process-wide list of experiments and the listeners told about them. createExperiment
 * numbers each new experiment from a counter that reset sets back to zero, and both notify
 * listeners inside the lock. exportXlsx gathers the enabled channels of the shown device entries,
 * the active experiments, and links when in continue mode, and hands them with localized captions
 * to XlsxExporter. Listener changes and notifications share one lock object, while the export
 * synchronizes on the manager itself.
 */
package app.experiment.ui;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import common.util.Clock;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.PreferencesHelper;
import app.device.manager.DeviceManager;
import app.core.Channel;
import app.index.XlsxExporter;
import app.links.Link;
import app.log.Logger;
import app.sync.DeviceEntry;
import ru.rl.rl4.R;

public class ExperimentManager {

    /**
     * Guards listeners and the add and reset changes to experiments; listener callbacks run while
     * it is held.
     */
    public final Object lock = new Object();
    public final List<ExperimentListener> listeners = new ArrayList<>();
    public final List<Experiment> experiments = new ArrayList<>();
    public static ExperimentManager instance;
    public int counter = 0;

    /**
     * Creates the single instance lazily on first call and returns the same one afterwards.
     */
    public static ExperimentManager getInstance() {
        if (instance == null) {
            instance = new ExperimentManager();
        }
        return instance;
    }

    public void addListener(ExperimentListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * The title is the localized caption plus the counter and the number is the counter alone, so
     * the third call after a reset yields number "3". Listeners run inside the lock while the list
     * is being iterated, so a callback must not add or remove listeners.
     */
    public void createExperiment() {
        counter++;
        String caption = ContextHelper.getInstance().getString(R.string.EXPERIMENT_CAPTION_TEMPLATE);
        String text = caption + " " + counter;
        Experiment experiment = new Experiment(UUID.randomUUID(), text, String.valueOf(counter));
        synchronized (lock) {
            experiments.add(experiment);
            for (ExperimentListener listener : listeners) {
                listener.onExperimentAdded(experiment);
            }
        }
    }

    /**
     * Returns null for an empty list; otherwise it defers to Clock.getFromEnd with offset 1.
     */
    public Experiment getLastExperiment() {
        if(experiments.size() < 1) {
            return null;
        }
        return (Experiment) Clock.getFromEnd(experiments, 1);
    }

    public void removeListener(ExperimentListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public Experiment findExperiment(UUID uuid) {
        for (Experiment experiment : experiments) {
            if (experiment.uuid.equals(uuid)) {
                return experiment;
            }
        }
        return null;
    }

    public void notifyDataChanged() {
        synchronized (lock) {
            for (ExperimentListener listener : listeners) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * Returns true only after export and close both succeed; any exception is logged and turned
     * into false.
     */
    public synchronized boolean exportXlsx(FileOutputStream stream) {
        try {
            List<Channel> devices = new ArrayList<>();
            // Grown by one per kept device, so indexes[k] is the position in the shown entries of
            // devices[k]; with entries 0, 1 and 2 where 1 is disabled, devices holds two channels
            // and indexes is [0, 2].
            int[] indexes = new int[0];
            DeviceManager manager = LibHelper.getManager();
            List<DeviceEntry> entries = app.sync.DeviceManager.getInstance().getShownEntries();
            for (int i = 0; i < entries.size(); i++) {
                DeviceEntry entry = entries.get(i);
                Channel device = manager.findSensorByUuid(entry.deviceId);
                // Entries whose channel is unknown to the device manager or disabled are left out
                // of both lists.
                if (device == null || !device.enabled) continue;
                devices.add(device);
                indexes = Arrays.copyOf(indexes, indexes.length + 1);
                indexes[indexes.length - 1] = i;
            }
            List<Experiment> activeExperiments = new ArrayList<>();
            for (Experiment experiment : experiments) {
                if (experiment.active) {
                    activeExperiments.add(experiment);
                }
            }
            List<Link> links = new ArrayList<>();
            // Links are exported only in continue mode; in any other mode an empty list is passed.
            if(PreferencesHelper.getInstance().getGraphMode() == PreferencesHelper.ExperimentMode.CONTINUE) {
                links = LinkManager.getInstance().getMultiPointLinks();
            }
            boolean applyXSnapping = false;
            int graphMode;
            // NEW mode maps to 2 and every other mode to 1.
            if(PreferencesHelper.getInstance().getGraphMode() == PreferencesHelper.ExperimentMode.NEW) {
                graphMode = 2;
            }
            else {
                graphMode = 1;
            }
            ContextHelper context = ContextHelper.getInstance();
            // Captions are passed in the order summary table, chart, time, link.
            String[] captions = new String[]{context.getString(R.string.EXPORT_XLSX_SUMMARY_TABLE), context.getString(R.string.EXPORT_XLSX_CHART), context.getString(R.string.EXPORT_XLSX_TIME), context.getString(R.string.EXPORT_XLSX_LINK)};
            XlsxExporter.export(stream, devices, links, activeExperiments, indexes, applyXSnapping, graphMode, captions);
            stream.close();
            return true;
        } catch (Exception e) {
            Logger.logVerboseThrowable(e);
            return false;
        }
    }

    /**
     * Zeroing the counter makes the next createExperiment number start from 1 again.
     */
    public void reset() {
        synchronized (lock) {
            counter = 0;
            experiments.clear();
            for (ExperimentListener listener : listeners) {
                listener.onReset();
            }
        }
    }

    /**
     * True as soon as one active experiment has at least one series; inactive experiments and an
     * empty list give false.
     */
    public boolean hasData() {
        boolean hasData = false;
        for(Experiment experiment : experiments) {
            if(experiment.active && experiment.size() > 0) {
                hasData = true;
                break;
            }
        }
        return hasData;
    }

    public interface ExperimentListener {
        void onExperimentAdded(Experiment experiment);

        void onReset();

        void onDataChanged();
    }
}
