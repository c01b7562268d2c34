/*
 * Screen navigation and graph actions for experiments; the mode presenter calls clearSensorPoints
 * then onSettingsChanged after a mode switch.
 */
package app.experiment.ui;

import java.util.UUID;

import app.core.Channel;

public interface ExperimentNavigator {
    void exportGraph (UUID uuid);

    void onSettingsChanged (UUID uuid);

    void clearSensorPoints (Channel experiment);

    void openModes (Channel experiment);

    void openSettings (Channel sensor);

    void showNumbers ();

    boolean canExportGraph ();
}
