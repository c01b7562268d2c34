/*
 * Supplies the generator screen with its UsbMeasSensor. The constructor installs itself as the
 * fragment's presenter, and onReady, which the fragment calls once its views are bound, copies the
 * sensor's additional text into the description view.
 */
package app.desktop.sensor;

import app.core.Channel;
import app.meas.UsbMeasSensor;

public class GeneratorPresenterImpl implements GeneratorPresenter
{
    public GeneratorView view;
    public UsbMeasSensor sensor;

    public GeneratorPresenterImpl(GeneratorView view, UsbMeasSensor sensor)
    {
        this.view = view;
        GeneratorFragment fragment = (GeneratorFragment)view;
        fragment.presenter = this;

        this.sensor = sensor;
    }

    @Override public void onReady()
    {
        GeneratorFragment fragment = (GeneratorFragment)view;

        String description = sensor.getAdditionalText();
        fragment.descriptionView.setText(description);
    }

    @Override public Channel getSensor()
    {
        return sensor;
    }
}
