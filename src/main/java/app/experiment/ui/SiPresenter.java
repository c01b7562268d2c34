/*
 * Handles unit selection for a channel. A tap switches the channel's unit and refreshes the list
 * and chart. It then recomputes the current samples in the new unit and feeds them to export
 * listeners and to the last experiment's table. The constructor registers itself as the fragment's
 * listener, onReady fills the list, and controller and chart must be set before a selection
 * arrives.
 */
package app.experiment.ui;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import app.core.Channel;
import app.core.Measurement;
import app.device.LibHelper;
import device.usb.LabeledCount;
import app.loop.MainLoop;
import app.sync.DeviceEntry;
import app.sync.DeviceManager;
import app.sensor.list.SensorListListener;
import b.b.a.a.d.Entry;
import ru.rl.rl4android.main.RlApp;

public class SiPresenter implements UnitSelectionListener {

  public Channel experiment;
  public ExperimentNavigator controller;
  public SensorListListener chart;

  public SiView view;

  public SiPresenter(SiView view, Channel experiment) {
    this.view = view;
    ((SiFragment) view).listener = this;
    this.experiment = experiment;
  }

  @Override
  public void onUnitSelected(int position) {
    ((SiFragment) view).showItems(experiment.getSiElementNames());
    ((SiFragment) view).highlightItem(experiment.getSiCurrent());
    // switchSi is what changes the unit; the highlight calls around it only update the list.
    experiment.switchSi(position);
    ((SiFragment) view).highlightItem(position);
    chart.onSensorChanged(experiment.uuid);
    controller.onSettingsChanged(experiment.uuid);
    MainLoop loop = MainLoop.getInstance();
    final UUID uuid = experiment.uuid;
    {
      // Samples come from the manager's sensor with the same uuid; if none is found, nothing more
      // happens.
      Channel baseDevice = LibHelper.getManager().findSensorByUuid(uuid);
      if (baseDevice != null) {
        // An empty measurement built from the loop's time and interval is filled in by
        // updateSamples.
        Measurement m = new Measurement(new double[0], 0, loop.time, loop.interval, true);
        baseDevice.updateSamples(m);
        if (m.values != null && m.values.length >= 1) {
          ArrayList<Entry> entries = new ArrayList<>();
          for (int i = 0, length = m.values.length; i < length; i++) {
            // NaN samples are skipped but still count toward i, so the remaining points keep their
            // x positions.
            if (Double.isNaN(m.values[i])) continue;
            // Samples are spread evenly over the span: with start 0, end 10 and 5 values, sample 3
            // lands at x = 6.
            float x = (float) ((m.end - m.start) / m.values.length * i + m.start);
            entries.add(new Entry(x, (float) m.values[i]));
          }
          Experiment exp = ExperimentManager.getInstance().getLastExperiment();
          for (MainLoop.ExportListener l : loop.exportListeners) {
            l.onExportItem(exp, uuid, entries);
          }
          // Position of this sensor among the listed sensors; equals the list size when not found
          int sensorIndex = 0, sensorCount;
          // The column index comes from the shown device entries, or from the manager's devices on
          // version 4. An unknown uuid returns before the table is touched.
          if (RlApp.getVersion() != 4) {
            ArrayList<DeviceEntry> entries1 = (ArrayList<DeviceEntry>) DeviceManager.getInstance().getShownEntries();
            sensorCount = entries1.size();
            for (DeviceEntry d : entries1) {
              if (d.deviceId.equals(uuid)) {
                break;
              } else {
                sensorIndex++;
              }
            }
            if (sensorIndex < 0 || sensorIndex >= entries1.size()) return;
          } else {
            ArrayList<Channel> channels = (ArrayList<Channel>) LibHelper.getManager().getDevices();
            sensorCount = channels.size();
            for (Channel modbusChannel : channels) {
              if (modbusChannel.uuid.equals(uuid)) {
                break;
              } else {
                sensorIndex++;
              }
            }
            if (sensorIndex < 0 || sensorIndex >= channels.size()) return;
          }
          Experiment exp2 = ExperimentManager.getInstance().getLastExperiment();
          // The column is cleared first so that values from the previous unit do not remain.
          exp2.clearColumn(sensorIndex);
          if (m.extraDataList != null) {
            for (LabeledCount labeledCount : m.extraDataList) {
              // Row labels are count times interval with two decimals in the default locale, so
              // count 3 and interval 0.5 give 1.50, or 1,50 with a decimal comma.
              String t = String.format(Locale.getDefault(), "%.2f", labeledCount.count * loop.interval);
              // A row with sensorCount columns is created only the first time its label appears.
              if (!exp2.hasSeries(t)) {
                exp2.addSeries(t, sensorCount);
              }
              exp2.setValue(t, sensorIndex, labeledCount.text);
            }
          }
          // A tick is raised so that listeners pick up the new values.
          loop.notifyTick(false);
        }
      }
    }
  }

  @Override
  public void onReady() {
    ((SiFragment) view).showItems(experiment.getSiElementNames());
    ((SiFragment) view).highlightItem(experiment.getSiCurrent());
  }

}
