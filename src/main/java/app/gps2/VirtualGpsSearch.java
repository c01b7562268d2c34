/*
 * Device group that looks for the virtual GPS device by running a VirtualGpsSearchTask on its own
 * thread each time refresh is called.
 */
package app.gps2;

import app.core.DeviceGroup;
import app.log.Logger;

public class VirtualGpsSearch extends DeviceGroup {
    public Thread searchThread;
    public String sourceName;

    public VirtualGpsSearch(boolean flag, String sourceName) {
        super(flag);
        this.sourceName = sourceName;
    }


    @Override
    public void onCleanup() {

    }

    @Override
    public void refresh() {
        notifyAllDevicesStarted();

        try {
            // Spins without sleeping until the previous search thread has ended, so a new search
            // starts after the last one finished.
            while (true) {
                Thread thread = searchThread;
                if (thread == null || !thread.isAlive()) {
                    break;
                }
            }

            searchThread = new Thread(new VirtualGpsSearchTask(this));
            searchThread.setPriority(Thread.MAX_PRIORITY);
            searchThread.setName("StartVirtualSearchId = " + searchThread.getId());
            searchThread.start();
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

}
