/*
 * Holds the channel for SensorDetailsFragment and installs itself as that fragment's presenter, so
 * view must be that fragment; onReady does nothing.
 */
package app.desktop.sensor;

import app.core.Channel;

public class SensorDetailsPresenterImpl implements SensorDetailsPresenter {

    public Channel sensor;
    public SensorDetailsView view;

    public SensorDetailsPresenterImpl(SensorDetailsView view, Channel sensor) {
        this.sensor = sensor;
        this.view = view;
        ((SensorDetailsFragment) view).presenter = this;
    }

    @Override
    public void onReady() {
    }

    @Override
    public Channel getSensor() {
        return sensor;
    }
}
