/*
 * Contract the graph settings screen calls: it supplies the sensor, refreshes on resume, and takes
 * each setting tap and the points toggle.
 */
package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

public interface SensorGraphPresenter extends LifecycleCallback {

    void refresh();

    Channel getSensor();

    void onPointsSizeClicked();

    void onLineThicknessClicked();

    void onPointsColorClicked();

    void onLineColorClicked();

    void setPointsVisible(boolean visible);

}
