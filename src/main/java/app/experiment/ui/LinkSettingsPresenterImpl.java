/*
 * Drives the link settings screen from a Link object: it fills the fragment's axis-bound fields,
 * writes the user's edits back into the Link and reports each change to the navigator by the
 * link's uuid. While registered with the main loop it refreshes the fields on every tick when auto
 * axis is on and re-evaluates the export button on every loop state change. onReady and onResume
 * register it with the loop, and onPause removes it. Values are shown with a comma as the decimal
 * separator and parsed after the comma is replaced with a dot.
 */
package app.experiment.ui;

import android.view.View;

import app.core.Channel;
import app.device.LibHelper;
import app.device.PreferencesHelper;
import app.device.manager.DeviceManager;
import app.links.Link;
import app.links.SensorEntry;
import app.links.SensorState;
import app.loop.MainLoop;

public class LinkSettingsPresenterImpl implements LinkSettingsPresenter {

    /**
     * Edited in place, so the new bounds are visible to anyone else holding the same Link.
     */
    public Link settings;
    /**
     * Not set by the constructor; updateExportButton treats null as export disabled, but the
     * change handlers call it directly.
     */
    public ExperimentNavigator controller;
    public SettingsScreen fragment;

    /**
     * The view must be a LinkSettingsFragment, since it is cast to one here and in every UI
     * update.
     */
    public LinkSettingsPresenterImpl(SettingsScreen view, Link settings) {
        this.settings = settings;
        this.fragment = view;
        ((LinkSettingsFragment)fragment).presenter = this;
    }

    @Override
    public void onReady() {
        MainLoop.getInstance().addTickListener(this);
        MainLoop.getInstance().addStateListener(this);

        // Setting the switch fires its listener, so onAxisAutoChanged also runs from here and
        // applies the enabled state of the fields.
        boolean autoAxisEnabled = settings.autoAxis;

        ((LinkSettingsFragment)fragment).autoAxisSwitch.setChecked(autoAxisEnabled);

        // The right-axis section is shown only when at least one sensor is assigned to Y2.
        boolean hasRightAxis = false;
        for(SensorEntry sensor : settings.sensors) {
            if(sensor.state == SensorState.Y2) {
                hasRightAxis = true;
                break;
            }
        }

        ((LinkSettingsFragment)fragment).rightAxisWrapper.setVisibility(hasRightAxis ? View.VISIBLE : View.GONE);

        refreshFields();
        updateExportButton();

        // The experiment-number row is visible only in NEW graph mode.
        boolean hasGraphNumber = PreferencesHelper.getInstance().getGraphMode() == PreferencesHelper.ExperimentMode.NEW;
        ((LinkSettingsFragment)fragment).experimentNumberWrapper.setVisibility(hasGraphNumber ? View.VISIBLE : View.GONE);
    }

    /**
     * In auto mode the bounds come from the sensors' seen ranges, otherwise from the stored
     * settings; the right-axis fields are touched only when a Y2 sensor exists.
     */
    private void refreshFields() {
        boolean hasRightAxis = false;
        for(SensorEntry sensor : settings.sensors) {
            if(sensor.state == SensorState.Y2) {
                hasRightAxis = true;
                break;
            }
        }

        if (settings.autoAxis) {
            // Start at the opposite extremes so the first found sensor replaces them; if none is
            // found they stay at their start values and the fields are set empty.
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for(SensorEntry sensor : settings.sensors) {
                // The minX and maxX locals hold the Y1 sensors' overall range and minY and maxY
                // the Y2 range; sensors unknown to the device manager are skipped.
                if (sensor.state == SensorState.Y1) {
                    DeviceManager manager = LibHelper.getManager();
                    Channel device = manager.findSensorByUuid(sensor.sensorId);
                    if (device == null) continue;
                    if(device.minSeen < minX) {
                        minX = device.minSeen;
                    }
                    if(device.maxSeen > maxX) {
                        maxX = device.maxSeen;
                    }
                }
            }
            if(hasRightAxis) {
                for (SensorEntry sensor : settings.sensors) {
                    if (sensor.state == SensorState.Y2) {
                        DeviceManager manager = LibHelper.getManager();
                        Channel device = manager.findSensorByUuid(sensor.sensorId);
                        if (device == null) continue;
                        if(device.minSeen < minY) {
                            minY = device.minSeen;
                        }
                        if(device.maxSeen > maxY) {
                            maxY = device.maxSeen;
                        }
                    }
                }
            }
            // For Y1 sensors with minSeen -2.5 and 1.0, minX becomes -2.5 and the field shows
            // "-2,5".
            String minXStr = minX != Float.MAX_VALUE ? String.valueOf(minX).replace(".", ",") : "";
            ((LinkSettingsFragment)fragment).editMinY1.setText(minXStr);
            String maxXStr = maxX != -Float.MAX_VALUE ? String.valueOf(maxX).replace(".", ",") : "";
            ((LinkSettingsFragment)fragment).editMaxY1.setText(maxXStr);
            if(hasRightAxis) {
                String minYStr = minY != Float.MAX_VALUE ? String.valueOf(minY).replace(".", ",") : "";
                ((LinkSettingsFragment) fragment).editMinY2.setText(minYStr);
                String maxYStr = maxY != -Float.MAX_VALUE ? String.valueOf(maxY).replace(".", ",") : "";
                ((LinkSettingsFragment)fragment).editMaxY2.setText(maxYStr);
            }
        }
        else {
            // The same extreme values act as "not set" in the stored settings, so an unset bound
            // shows as an empty field.
            if(settings.minX != Float.MAX_VALUE) {
                String minX = String.valueOf(settings.minX).replace(".", ",");
                ((LinkSettingsFragment) fragment).editMinY1.setText(minX);
            }
            else {
                ((LinkSettingsFragment)fragment).editMinY1.setText("");
            }
            if(settings.maxX != -Float.MAX_VALUE) {
                String maxX = String.valueOf(settings.maxX).replace(".", ",");
                ((LinkSettingsFragment) fragment).editMaxY1.setText(maxX);
            }
            else {
                ((LinkSettingsFragment)fragment).editMaxY1.setText("");
            }
            if(hasRightAxis) {
                if (settings.minY != Float.MAX_VALUE) {
                    String minY = String.valueOf(settings.minY).replace(".", ",");
                    ((LinkSettingsFragment) fragment).editMinY2.setText(minY);
                } else {
                    ((LinkSettingsFragment) fragment).editMinY2.setText("");
                }
                if (settings.maxY != -Float.MAX_VALUE) {
                    String maxY = String.valueOf(settings.maxY).replace(".", ",");
                    ((LinkSettingsFragment) fragment).editMaxY2.setText(maxY);
                } else {
                    ((LinkSettingsFragment) fragment).editMaxY2.setText("");
                }
            }
        }
    }

    @Override
    public void onTick() {
        // In manual mode the fields are left alone on tick, so values being typed are not
        // overwritten.
        if (settings.autoAxis) {
            refreshFields();
        }
    }

    @Override
    public void onMinY1Changed(String minX) {
        try {
            // The comma is swapped for a dot before parsing, so "1,5" becomes 1.5.
            settings.minX = Float.parseFloat(minX.replace(",", "."));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            ((LinkSettingsFragment)(fragment)).editMinY1.setText("");
        }
        controller.onSettingsChanged(settings.uuid);
    }

    @Override
    public void onMinY2Changed(String minY) {
        try {
            settings.minY = Float.parseFloat(minY.replace(",", "."));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            ((LinkSettingsFragment)(fragment)).editMinY2.setText("");
        }
        controller.onSettingsChanged(settings.uuid);
    }

    @Override
    public void onAxisAutoChanged(boolean auto) {
        settings.autoAxis = auto;
        // In auto mode all four fields are disabled and dimmed to half opacity, since their values
        // are computed.
        boolean manual = !auto;
        ((LinkSettingsFragment)fragment).editMinY1.setEnabled(manual);
        ((LinkSettingsFragment)fragment).editMinY1.setAlpha(manual ? 1 : .5f);
        ((LinkSettingsFragment)fragment).editMaxY1.setEnabled(manual);
        ((LinkSettingsFragment)fragment).editMaxY1.setAlpha(manual ? 1 : .5f);
        ((LinkSettingsFragment)fragment).editMinY2.setEnabled(manual);
        ((LinkSettingsFragment)fragment).editMinY2.setAlpha(manual ? 1 : .5f);
        ((LinkSettingsFragment)fragment).editMaxY2.setEnabled(manual);
        ((LinkSettingsFragment)fragment).editMaxY2.setAlpha(manual ? 1 : .5f);
        // Refills the fields at once with either computed or stored bounds for the new mode.
        refreshFields();
        controller.onSettingsChanged(settings.uuid);
    }

    private void updateExportButton() {
        if(controller != null) {
            // The navigator decides whether export is possible; this runs on ready and on every
            // loop state change.
            boolean canExportGraph = controller.canExportGraph();
            ((LinkSettingsFragment) fragment).exportButton.setEnabled(canExportGraph);
        }
        else {
            ((LinkSettingsFragment) fragment).exportButton.setEnabled(false);
        }
    }

    @Override
    public void onMaxY2Changed(String maxY) {
        try {
            // Same comma-to-dot parsing and clear-on-failure handling as the other bounds.
            settings.maxY = Float.parseFloat(maxY.replace(",", "."));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            ((LinkSettingsFragment)(fragment)).editMaxY2.setText("");
        }
        controller.onSettingsChanged(settings.uuid);
    }

    @Override
    public void onMaxY1Changed(String maxX) {
        try {
            settings.maxX = Float.parseFloat(maxX.replace(",", "."));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            ((LinkSettingsFragment)(fragment)).editMaxY1.setText("");
        }
        controller.onSettingsChanged(settings.uuid);
    }

    @Override
    public void onExportGraphClicked() {
        // Passes only the link's uuid; the navigator looks up what to export.
        controller.exportGraph(settings.uuid);
    }

    @Override
    public void onState(MainLoop.LoopState state) {
        updateExportButton();
    }

    @Override
    public void onExperimentNumberClick() {
        controller.showNumbers();
    }

    @Override
    public void onResume() {
        // Registration matches onReady, and the fields are refreshed to catch changes made while
        // paused.
        MainLoop.getInstance().addTickListener(this);
        MainLoop.getInstance().addStateListener(this);
        refreshFields();
    }

    @Override
    public void onPause() {
        // Undoes the registration of onReady and onResume.
        MainLoop.getInstance().removeTickListener(this);
        MainLoop.getInstance().removeStateListener(this);
    }
}
