/*
 * Row selection by index, mode reporting and sensor access for the frequency screen.
 */
package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

public interface SamplingFrequencyPresenter extends LifecycleCallback
{
    void selectFrequency(int index);
    void openFrequencySettings();

    Channel getSensor();
}
