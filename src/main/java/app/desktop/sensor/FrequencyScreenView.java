package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

/**
 * Screen contract: password check, opening the units, graph settings, description and sampling
 * frequency screens, enabling and dismissal.
 */
public interface FrequencyScreenView extends LifecycleCallback
{
    void refresh();

    void toggleVisibility();

    void checkPassword(String password);
    void clearPassword();

    void openUnits();
    void openGraphSettings();

    void openSamplingFrequency();
    void openDescription();

    void dismiss();

    void setEnabled(boolean enabled);

    void onShown();

    Channel getSensor();
}
