package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

/**
 * Screen contract: password check, opening the mode, units, graph settings, description, sampling
 * frequency and visible interval screens, enabling and dismissal.
 */
public interface FrequencyScreenView extends LifecycleCallback
{
    void openModes();

    void toggleVisibility();

    void checkPassword(String password);
    void clearPassword();

    void openUnits();
    void openGraphSettings();

    void openSamplingFrequency();
    void openDescription();

    void openVisibleInterval();

    void setEnabled(boolean enabled);

    void onShown();

    Channel getSensor();
}
