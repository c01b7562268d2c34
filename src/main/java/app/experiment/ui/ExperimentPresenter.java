/*
 * Drives the settings screen for one channel. It reads axis limits, reset-to-zero state, mode and
 * unit availability and the reference control from the channel, pushes them into the fragment, and
 * writes user edits back. The constructor sets itself as the fragment's presenter, so the
 * fragment's callbacks land here, and every view access casts the view to SensorSettingsFragment.
 * onReady registers for main loop tick and state events and onPause removes them, so onTick and
 * onState run only between those calls. callbacks must be set before edits arrive, since only
 * updateButtons checks it for null.
 */
package app.experiment.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.core.Channel;
import app.device.ContextHelper;
import app.device.PreferencesHelper;
import app.device.mux.MuxChannel;
import app.log.Logger;
import app.loop.MainLoop;
import app.util.NumberUtil;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.RlApp;
import app.theme.TextFormatter;

public class ExperimentPresenter implements SensorSettingsPresenter {
  
  public Channel experiment;
  public SensorSettingsView view;
  
  public ExperimentNavigator callbacks;
  
  /**
   * The view must be a SensorSettingsFragment, or the cast throws ClassCastException before the
   * channel is stored.
   */
  public ExperimentPresenter(SensorSettingsView view, Channel experiment) {
    this.view = view;
    ((SensorSettingsFragment) view).presenter = this;
    this.experiment = experiment;
  }
  
  /**
   * Values are shown with a comma separator, so 12.5 appears as 12,5. When the axis is fixed, the
   * fields show the extremes the channel has observed; otherwise they show the configured limits.
   */
  public final void updateTexts() {
    SensorSettingsFragment fragment = (SensorSettingsFragment) view;
    if (experiment.isFixedY()) {
      fragment.maxYEdit.setText(String.valueOf(experiment.maxSeen).replace(".", ","));
      fragment.minYEdit.setText(String.valueOf(experiment.minSeen).replace(".", ","));
    } else {
      fragment.maxYEdit.setText(String.valueOf(experiment.getMaxY()).replace(".", ","));
      fragment.minYEdit.setText(String.valueOf(experiment.getMinY()).replace(".", ","));
    }
  }
  
  @Override
  public void setRefValue(String string) {
    // Only MuxChannel instances accept a reference value; for any other channel the call does
    // nothing.
    if (!(experiment instanceof MuxChannel)) {
      return;
    }
    try {
      MuxChannel channel = (MuxChannel) experiment;
      // Commas are turned into dots so that input such as 3,75 parses as 3.75.
      double value = Double.parseDouble(string.replace(",", "."));
      channel.config.controlData = value;
      // Control is re-enabled only when active2 is already set, so storing a value does not by
      // itself switch control on.
      if (channel.active2) {
        channel.setControlEnabled(true);
      }
    } catch (NumberFormatException e) {
      // On unparsable text the field is restored from the last stored control value instead of
      // keeping the bad input.
      Logger.logDebugThrowable(e);
      SensorSettingsView v = view;
      String text = String.valueOf(experiment.config.controlData).replace(".", ",");
      ((SensorSettingsFragment) v).refEdit.setText(text);
    }
  }
  
  @Override
  public void resetToDefault() {
    ((SensorSettingsFragment) view).collapseUndoReset();
    // The refresh runs on a new thread, so this returns at once with the undo row collapsed.
    new Thread(new DeferredRefresh(this)).start();
  }
  
  @Override
  public void undoReset() {
    experiment.clearResetToValue();
    ((SensorSettingsFragment) view).collapseUndoReset();
  }
  
  // Polls with a shrinking delay until the channel is no longer busy, then updates the undo state on the main thread
  public final void waitForSettle() {
    // Delays run 300, 250, 200, 150, 100 and 50 ms, then stay at 50. The loop always sleeps at
    // least once, even when the channel is already idle.
    int time = 300;
    do {
      // An interruption is only printed, and polling goes on.
      try { Thread.sleep(time); } catch (InterruptedException e) { e.printStackTrace(); }
      if (time > 50) {
        time -= 50;
      }
    } while (experiment.busy);
    // Fragment views may only be touched on the UI thread, hence the post to the main looper.
    new Handler(Looper.getMainLooper()).post(() -> {
      if(experiment.getResetToValue()) {
      ((SensorSettingsFragment) view).expandUndoReset();}} );
  }

  @Override
  public void onReady() {
    MainLoop.getInstance().addTickListener(this);
    MainLoop.getInstance().addStateListener(this);

    // The reset row is shown only for a finite zero setting, so NaN or infinity hides it.
    if (NumberUtil.isFinite(experiment.getZeroSetting())) {
      ((SensorSettingsFragment) view).resetWrapper.setVisibility(View.VISIBLE);
      String rstString = ContextHelper.getInstance().getString(R.string.RESET_TO_ZERO_WITH_VALUE) + " " +
          TextFormatter.formatValue(experiment.getZeroSettingText());
      ((SensorSettingsFragment) view).resetToText.setText(rstString);
      // While the channel is busy the undo state is not settled, so the row stays collapsed and a
      // background thread expands it later if needed.
      if (experiment.busy) {
        ((SensorSettingsFragment) view).collapseUndoReset();
        new Thread(() -> waitForSettle()).start();
      } else {
        if (experiment.getResetToValue()) {
          ((SensorSettingsFragment) view).expandUndoReset();
        } else {
          ((SensorSettingsFragment) view).collapseUndoReset();
        }
      }
    } else {
      ((SensorSettingsFragment) view).resetWrapper.setVisibility(View.GONE);
    }

    SensorSettingsFragment fragment = (SensorSettingsFragment) view;
    boolean fixedY = experiment.isFixedY();
    fragment.axisAutoSwitch.setChecked(fixedY);
    updateTexts();

    // With one enabled mode or none, the mode row is hidden, and the unit separator is shown
    // exactly when the mode row is hidden.
    int count = experiment.countEnabledModes();
    boolean multipleModes = count > 1;
    if (!multipleModes) {
      ((SensorSettingsFragment) view).modeWrapper.setVisibility(View.GONE);
    }
    if (experiment.hasIntegralValue()) {
      ((SensorSettingsFragment) view).setSiSeparatorVisible(!multipleModes);
    } else {
      ((SensorSettingsFragment) view).siWrapper.setVisibility(View.GONE);
      ((SensorSettingsFragment) view).setSiSeparatorVisible(false);
    }

    // When the app reports version 4, the reset and mode rows are hidden whatever the checks above
    // decided, and the unit separator depends only on hasIntegralValue.
    if (RlApp.getVersion() == 4) {
      ((SensorSettingsFragment) view).resetWrapper.setVisibility(View.GONE);
      ((SensorSettingsFragment) view).modeWrapper.setVisibility(View.GONE);
      if (experiment.hasIntegralValue()) {
        ((SensorSettingsFragment) view).setSiSeparatorVisible(true);
      } else {
        ((SensorSettingsFragment) view).siWrapper.setVisibility(View.GONE);
        ((SensorSettingsFragment) view).setSiSeparatorVisible(false);
      }
    }
    // onTick is called at once so that the switch state is right before the first loop tick.
    if (experiment instanceof MuxChannel && NumberUtil.isFinite(experiment.config.controlData)) {
      ((SensorSettingsFragment) view).setRefWrapperVisible(true);
      SensorSettingsView v = view;
      String s = String.valueOf(experiment.config.controlData).replace(".", ",");
      ((SensorSettingsFragment) v).refEdit.setText(s);
      onTick();
    } else {
      ((SensorSettingsFragment) view).setRefWrapperVisible(false);
    }

    // The experiments row appears only when the graph mode preference is NEW.
    boolean newUi = PreferencesHelper.getInstance().getGraphMode() == PreferencesHelper.ExperimentMode.NEW;
    ((SensorSettingsFragment) view).experimentsWrapper.setVisibility(newUi ? View.VISIBLE : View.GONE);
    updateButtons();
  }

  /**
   * onState calls this on every loop state change, so export availability tracks the loop.
   */
  public final void updateButtons() {
    if (callbacks != null) {
      boolean record = callbacks.canExportGraph();
      ((SensorSettingsFragment) view).exportGraphButton.setEnabled(record);
    } else {
      ((SensorSettingsFragment) view).exportGraphButton.setEnabled(false);
    }
  }

  @Override
  public void onResume() {
    updateTexts();
  }

  @Override
  public void onPause() {
    MainLoop.getInstance().removeTickListener(this);
    MainLoop.getInstance().removeStateListener(this);
  }

  @Override
  public void onAxisAutoToggled(boolean isFixedY) {
    // The flag is stored on the currently selected mode, so each mode keeps its own axis setting.
    experiment.config.modeArray.get(experiment.config.modeIndex).isFixedY = isFixedY;
    SensorSettingsFragment v = (SensorSettingsFragment) view;
    v.minYEdit.setEnabled(!isFixedY);
    // Disabled fields are dimmed to half opacity.
    v.minYEdit.setAlpha(isFixedY ? 0.5f : 1.0f);
    v.maxYEdit.setEnabled(!isFixedY);
    v.maxYEdit.setAlpha(isFixedY ? 0.5f : 1.0f);
    updateTexts();
    callbacks.onSettingsChanged(experiment.uuid);
  }

  @Override
  public void onSiClicked() {
    callbacks.openSettings(experiment);
  }

  @Override
  public void exportGraph() {
    callbacks.exportGraph(experiment.uuid);
  }

  @Override
  public void onState(MainLoop.LoopState state) {
    updateButtons();
  }

  @Override
  public void onModeClicked() {
    callbacks.openModes(experiment);
  }

  @Override
  public void onExperimentNumberClicked() {
    callbacks.showNumbers();
  }

  @Override
  public void setMaxY(String string) {
    try {
      experiment.setMaxY(Float.parseFloat(string.replace(",", ".")));
    } catch (NumberFormatException e) {
      // A parse failure restores the field from the current limit.
      e.printStackTrace();
      SensorSettingsView v = view;
      String s = String.valueOf(experiment.getMaxY()).replace(".", ",");
      ((SensorSettingsFragment) v).maxYEdit.setText(s);
    }
    // The graph is redrawn whether or not parsing succeeded.
    callbacks.onSettingsChanged(experiment.uuid);
  }

  @Override
  public void setMinY(String string) {
    try {
      experiment.setMinY(Float.parseFloat(string.replace(",", ".")));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      SensorSettingsView v = view;
      String s = String.valueOf(experiment.getMinY()).replace(".", ",");
      ((SensorSettingsFragment) v).minYEdit.setText(s);
    }
    // The change is reported even after a failed parse, as in setMaxY.
    callbacks.onSettingsChanged(experiment.uuid);
  }

  @Override
  public void onTick() {
    // In fixed mode the observed extremes move as data arrives, so the fields are refreshed on
    // every tick.
    if (experiment.isFixedY()) updateTexts();
    // The switch is enabled only while the channel has no message, and its checked state mirrors
    // active2 on each tick.
    if (experiment instanceof MuxChannel && NumberUtil.isFinite(experiment.config.controlData)) {
      ((SensorSettingsFragment) view).setRefSwitchEnabled(experiment.message == null || experiment.message.isEmpty());
      ((SensorSettingsFragment) view).refSwitch.setChecked(((MuxChannel) experiment).active2);
    } else {
      ((SensorSettingsFragment) view).setRefWrapperVisible(false);
    }
  }

  @Override
  public void onRefToggled(boolean checked) {
    if (!(experiment instanceof MuxChannel)) {
      return;
    }
    if (checked) {
      // With a pending message, turning on is refused by disabling the switch; turning off always
      // goes through.
      if (experiment.message == null || experiment.message.isEmpty()) {
        ((MuxChannel) experiment).setControlEnabled(true);
      } else {
        ((SensorSettingsFragment) view).setRefSwitchEnabled(false);
      }
    } else {
      ((MuxChannel) experiment).setControlEnabled(false);
    }
  }

}
