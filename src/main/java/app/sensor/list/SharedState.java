/*
 * Lazily created static holder of one untyped data object and a version starting at 1.
 */
package app.sensor.list;

public class SharedState {

    public int version = 1;

    public static SharedState instance;

    public static SharedState getInstance() {
        if (instance == null) {
            instance = new SharedState();
        }
        return instance;
    }

    public Object data;
}
