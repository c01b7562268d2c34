/*
 * Drives timed measurement through the loop states PAUSE, START and LOGGING. startLogging runs a
 * Timer that fires ChartUpdateTask every period milliseconds, and a separate half-second timer
 * runs SlaveUpdateTask when slave devices exist. Other components register in listener sets, and
 * each notify method either calls the listeners directly or posts each call to the main looper.
 * startLogging backdates startTime by the elapsed time so a resumed run continues its clock. stop
 * waits up to about a second for a tick in progress, flagged by pending, and then stops all
 * devices.
 */
package app.loop;

import android.os.Handler;
import android.os.Looper;

import app.bus.MeasureMode;
import app.core.Channel;
import app.device.LibHelper;
import app.experiment.ui.Experiment;
import app.experiment.ui.ExperimentManager;
import app.log.Logger;
import app.sync.DeviceEntry;
import app.sync.DeviceManager;
import app.util.NumberUtil;
import b.b.a.a.d.Entry;
import common.util.Clock;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainLoop {

    /**
     * Starts paused; the methods here only ever set START and PAUSE.
     */
    public LoopState state = LoopState.PAUSE;
    public app.device.manager.DeviceManager controller;
    public static MainLoop instance;
    /**
     * Guards the add and remove methods of the listener sets; the notify loops iterate without it
     * unless the caller holds it, as startLogging and stop do around notifyState.
     */
    public final Object lock = new Object();
    /**
     * Clock time in milliseconds that corresponds to time zero of the run; setPeriod resets it to
     * 0.
     */
    public long startTime;

    public Set<TickListener> tickListeners = new HashSet<>();
    public Set<StateListener> stateListeners = new HashSet<>();
    public Set<TimeListener> timeListeners = new HashSet<>();
    public Set<ExportListener> exportListeners = new HashSet<>();
    public Set<SlaveListener> slaveListeners = new HashSet<>();
    public Set<SetListener> setListeners = new HashSet<>();
    public Set<DataListener> dataListeners = new HashSet<>();

    /**
     * Polled by stop, which keeps waiting while it is true.
     */
    public volatile boolean pending = false;
    public Timer timer = null;
    public TimerTask timerTask = null;

    /**
     * interval is in seconds and period in milliseconds for the same tick; setPeriod keeps them in
     * step, so 250 gives 0.25 and 250.
     */
    public double interval = 0.5;
    public int period = 500;
    /**
     * Elapsed seconds from which startLogging resumes the run clock; setPeriod resets it to 0.
     */
    public double time;
    public double offset;

    public Timer slaveTimer = null;
    public TimerTask slaveTimerTask = null;

    public Set<SlaveListener.SlaveEntry> slaves = new HashSet<>();

    public MainLoop(app.device.manager.DeviceManager controller) {
        this.controller = controller;
    }

    /**
     * Throws unless instance has been assigned first; this method never creates one.
     */
    public static MainLoop getInstance() {
        if (MainLoop.instance == null) {
            throw new RuntimeException("MainLoop not initialized");
        }

        return MainLoop.instance;
    }

    public enum LoopState {
        PAUSE,
        START,
        LOGGING
    }

    public interface TickListener {
        void onTick();
    }

    public interface TimeListener {
        void onTime(double seconds);
    }

    public interface ExportListener {
        void onExportItem(Experiment experiment, UUID uuid, List<Entry> list);
        void onExportData(Experiment experiment, Map<UUID, List<Entry>> filtered);
    }

    public interface StateListener {
        void onState(LoopState state);
    }

    public interface SlaveListener {
        class SlaveEntry {
            public UUID uuid;
            public String name;
            public List<String> tags;

            public SlaveEntry(UUID uuid) {
                this.uuid = uuid;
            }
        }

        void onSlavesChanged(Set<SlaveEntry> entries);
    }

    public interface DataListener {
        void onData(double[] times, double[] values);
    }

    public interface SetListener {
        class SetEntry {
            public String key;
            public String label;
            public int addressKind;

            public SetEntry(String key, String label, int addressKind) {
                this.key = key;
                this.label = label;
                this.addressKind = addressKind;
            }
        }

        void onSetChanged(Set<SetEntry> entries);
    }

    /**
     * With runOnUiThread, each listener gets its own posted SetListenerTask and runs later on the
     * main thread; otherwise listeners are called on the current thread in the set's iteration
     * order.
     */
    public static void notifySetListeners(MainLoop loop, Set<SetListener.SetEntry> entries, boolean runOnUiThread) {
        for (SetListener listener : loop.setListeners) {
            if (runOnUiThread) {
                new Handler(Looper.getMainLooper()).post(new SetListenerTask(loop, listener, entries));
            } else {
                listener.onSetChanged(entries);
            }
        }
    }

    public void addTickListener(TickListener listener) {
        synchronized (this.lock) {
            this.tickListeners.add(listener);
        }
    }

    public void addStateListener(StateListener listener) {
        synchronized (this.lock) {
            this.stateListeners.add(listener);
        }
    }

    /**
     * Same pattern as notifySetListeners: the listener variable is captured per iteration, so each
     * posted Runnable calls its own listener.
     */
    public final void notifyTick(boolean runOnUiThread) {
        for (TickListener listener : this.tickListeners) {
            if (runOnUiThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTick();
                    }
                });
            } else {
                listener.onTick();
            }
        }
    }

    public final void notifyExport(Map<UUID, List<Entry>> data, boolean runOnUiThread) {
        // Read once before the loop, so every listener, posted or not, receives the same
        // experiment.
        Experiment experiment = ExperimentManager.getInstance().getLastExperiment();

        for (ExportListener listener : this.exportListeners) {
            if (runOnUiThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onExportData(experiment, data);
                    }
                });
            } else {
                listener.onExportData(experiment, data);
            }
        }
    }

    public final void notifySlaves(Set<SlaveListener.SlaveEntry> entries, boolean runOnUiThread) {
        for (SlaveListener listener : this.slaveListeners) {
            if (runOnUiThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSlavesChanged(entries);
                    }
                });
            } else {
                listener.onSlavesChanged(entries);
            }
        }
    }

    public final void notifyState(LoopState state, boolean runOnUiThread) {
        for (StateListener listener : this.stateListeners) {
            if (runOnUiThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onState(state);
                    }
                });
            } else {
                listener.onState(state);
            }
        }
    }

    public final void notifyTime(double time, boolean runOnUiThread) {
        for (TimeListener listener : this.timeListeners) {
            if (runOnUiThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTime(time);
                    }
                });
            } else {
                listener.onTime(time);
            }
        }
    }

    public void removeTickListener(TickListener listener) {
        synchronized (this.lock) {
            this.tickListeners.remove(listener);
        }
    }
    public void removeStateListener(StateListener listener) {
        synchronized (this.lock) {
            this.stateListeners.remove(listener);
        }
    }
    public void removeTimeListener(TimeListener listener) {
        synchronized (this.lock) {
            this.timeListeners.remove(listener);
        }
    }
    public void removeSetListener(SetListener listener) {
        synchronized (this.lock) {
            this.setListeners.remove(listener);
        }
    }

    /**
     * The argument is in milliseconds, so 1000 gives interval 1.0 s. A running loop is stopped
     * with its devices and slave updates are ensured, but logging is not restarted; the run clock
     * is reset to zero in every case.
     */
    public void setPeriod(int interval) {
        if (this.state != LoopState.PAUSE) {
            this.stop(true);
            this.startSlaveUpdates();
        }

        this.time = 0;
        this.interval = (double)interval / 1000.0;
        this.period = interval;
        this.offset = 0;
        this.startTime = 0;
    }

    public void startSlaveUpdates() {
        // Keeps at most one slave timer; a second call while it runs does nothing.
        if (this.slaveTimer != null) {
            return;
        }

        List<DeviceEntry> entries = DeviceManager.getInstance().getEntriesCopy();
        boolean hasSlaves = false;
        for (DeviceEntry entry : entries) {
            Channel channel = LibHelper.getManager().findSensorByUuid(entry.deviceId);
            if (channel == null) {
                continue;
            }

            // A device counts as a slave source if its entry role is 3 or its channel's device
            // code is "CD01"; the first match ends the search, and entries without a channel are
            // ignored.
            if (entry.role == 3 || channel.deviceCode.equals("CD01")) {
                hasSlaves = true;
                break;
            }
        }

        if (!hasSlaves) {
            return;
        }

        this.slaveTimerTask = new SlaveUpdateTask(this);
        this.slaveTimer = new Timer();
        // First run after 500 ms, then every 500 ms at a fixed rate.
        this.slaveTimer.scheduleAtFixedRate(
                this.slaveTimerTask,
                500,
                500
        );
    }

    /**
     * Clearing slaveTimer lets a later startSlaveUpdates create a fresh timer, since a cancelled
     * Timer can't be scheduled again.
     */
    public void stopSlaveUpdates() {
        if (this.slaveTimer == null) {
            return;
        }

        this.slaveTimer.cancel();
        if (this.slaveTimerTask != null) {
            this.slaveTimerTask.cancel();
        }
        this.slaveTimer = null;
    }

    public void startLogging() {
        // The state change is posted to the main thread before the timer exists, so listeners
        // learn of START before the first tick.
        this.state = LoopState.START;
        synchronized (this.lock) {
            notifyState(this.state, true);
        }

        this.timerTask = new ChartUpdateTask(this);
        // Backdates startTime so that Clock.now() minus startTime continues from time: with time
        // 12.5 s and now 100000, startTime is 87500.
        this.startTime = Clock.now() - (long) NumberUtil.roundDecimals((this.time * 1000.0), 3, false);

        this.timer = new Timer();

        // Devices start at the current run time in Continuation mode; the first chart tick follows
        // one period later.
        this.controller.startAll(this.time, MeasureMode.Continuation);

        this.timer.scheduleAtFixedRate(
                this.timerTask,
                this.period,
                this.period
        );

        notifyTime(this.time, true);
    }

    /**
     * runOnUiThread only decides how the PAUSE state is delivered; the rest always runs on the
     * caller's thread.
     */
    public void stop(boolean runOnUiThread) {
        this.state = LoopState.PAUSE;
        synchronized (this.lock) {
            notifyState(this.state, runOnUiThread);
        }

        if (this.timer != null) {
            this.timer.cancel();
            int delay = 0;
            // Waits in 10 ms steps for a running tick to clear pending; after more than 1000 ms
            // (101 steps) it cancels the task and stops waiting.
            while (this.pending) {
                delay += 10;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (delay > 1000) {
                    this.timerTask.cancel();
                    break;
                }
            }
            Logger.logVerbose("was waiting for %d", delay);
            this.timer = null;
        }

        // Devices are stopped on every call, even when no timer was running.
        this.controller.stopAll(MeasureMode.Continuation);
    }
}
