/*
 * Holds one public, mutable name field and has no behaviour.
 */
package app.ble.device;

public class NameHolder {
    public String name;

    public NameHolder() {
    }
}
