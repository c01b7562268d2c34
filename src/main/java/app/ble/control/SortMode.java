/*
 * The four list orders, one for each sort header on the filter screen.
 */
package app.ble.control;

public enum SortMode {
    SERIAL, NAME, SIGNAL, STATUS
}
