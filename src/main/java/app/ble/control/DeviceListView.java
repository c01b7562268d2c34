/*
 * Three list operations: filter values, pruning unconnected rows, and sort mode.
 */
package app.ble.control;

public interface DeviceListView {
    void setFilterValues(String nameFilter, String addressFilter);
    void clearUnselected();
    void setSortMode(SortMode sortMode);
}
