/*
 * Presenter actions the filter screen calls: location dialog buttons, search, filter text, sort
 * mode, permission result, scan restart and BLE readiness.
 */
package app.ble.control;

import app.base.LifecycleCallback;

public interface BleFilterView extends LifecycleCallback {

    void onCancelLocation();

    void openLocationSettings();

    void startSearch();

    void clearFilter();

    void setSortMode(SortMode sortMode);

    void onFilterChanged(String serialNumber, String deviceName);

    void onPermissionResult(boolean granted);

    void restartScan();

    void setBleReady(boolean isBleReady);
}
