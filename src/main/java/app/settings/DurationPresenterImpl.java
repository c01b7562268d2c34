/*
 * Stores the experiment duration and its unit through PreferencesHelper and mirrors them back into
 * the DurationFragment. The constructor sets itself as the fragment's presenter, so the view must
 * be a DurationFragment. A stored duration of 0 means no duration is set and shows as an empty
 * field.
 */
package app.settings;

import app.device.PreferencesHelper;
import app.device.PreferencesHelper.DurationUnit;

public class DurationPresenterImpl implements DurationPresenter {

    public DurationView view;

    public DurationPresenterImpl(DurationView view) {
        this.view = view;
        ((DurationFragment) view).presenter = this;
    }

    @Override
    public void onReady() {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();

        // A stored 0 is displayed as an empty field rather than "0".
        int duration = preferencesHelper.getExperimentDuration();
        ((DurationFragment) view).durationInput.setText(duration == 0 ? "" : String.valueOf(duration));

        ((DurationFragment) view).updateUnitSelection(preferencesHelper.getDurationUnit());
    }

    @Override
    public void onDurationEntered(String duration) {
        // Null, empty text or a value that parses to 0 saves 0; "45" saves 45. Text that is not an
        // integer, or that is outside int range, makes parseInt throw NumberFormatException.
        if (duration != null && !duration.isEmpty() && Integer.parseInt(duration) != 0) {
            PreferencesHelper.getInstance().setExperimentDuration(Integer.parseInt(duration));
        } else {
            PreferencesHelper.getInstance().setExperimentDuration(0);
        }
    }

    @Override
    public void selectDurationUnit(DurationUnit durationUnit) {
        // The unit's code is written straight to shared preferences with apply, which saves
        // asynchronously; the row highlight is updated right after.
        PreferencesHelper.getInstance().prefs.edit().putInt("ru.rl.rl4.PREFERENCES.EXPERIMENT_DURATION_UNIT", durationUnit.code).apply();

        ((DurationFragment) view).updateUnitSelection(durationUnit);
    }

    @Override
    public void clearDuration() {
        // Stores 0, which onReady later shows as an empty field, and empties the input so it
        // matches.
        PreferencesHelper.getInstance().setExperimentDuration(0);
        ((DurationFragment) view).durationInput.setText("");
    }

    @Override
    public void setCommonDuration(int duration, DurationUnit durationUnit) {
        // Stores both number and unit. For example, the 1-minute preset stores 1 with MINUTE's
        // code, and the field shows "1".
        PreferencesHelper.getInstance().setExperimentDuration(duration);
        ((DurationFragment) view).durationInput.setText(String.valueOf(duration));

        PreferencesHelper.getInstance().prefs.edit().putInt("ru.rl.rl4.PREFERENCES.EXPERIMENT_DURATION_UNIT", durationUnit.code).apply();
        ((DurationFragment) view).updateUnitSelection(durationUnit);
    }
}
