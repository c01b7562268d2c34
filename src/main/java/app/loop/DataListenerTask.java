/*
 * Wraps one DataListener call, with its time and value arrays fixed at construction, as a Runnable
 * that can be posted to another thread.
 */
package app.loop;

public class DataListenerTask implements Runnable {
    private final MainLoop.DataListener listener;
    private final double[] times;
    private final double[] values;

    public DataListenerTask(MainLoop loop, MainLoop.DataListener listener, double[] times, double[] values) {
        this.listener = listener;
        this.times = times;
        this.values = values;
    }

    @Override
    public void run() {
        this.listener.onData(this.times, this.values);
    }
}
