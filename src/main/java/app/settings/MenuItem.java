/*
 * Plain holder that pairs a display label with an integer code.
 */
package app.settings;

public class MenuItem {

    public int code;
    public String label;

    public MenuItem(String label, int code) {
        this.label = label;
        this.code = code;
    }
}
