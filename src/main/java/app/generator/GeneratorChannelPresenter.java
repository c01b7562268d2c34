/*
 * Contract the channel fragment relies on: it reports its channel number, takes parameter values
 * and waveform choices, and also receives MainLoop set updates.
 */
package app.generator;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

public interface GeneratorChannelPresenter extends LifecycleCallback, MainLoop.SetListener {
    int getChannelNumber();

    void setChannelValue(String code, double value);

    void setWaveform(int waveformIndex);
}
