/*
 * Unregisters the tracker's listener from the location service. VirtualGpsDevice.updateChannels
 * posts it to the main looper, undoing what GpsStartTask registered with the same listener object.
 */
package app.gps2;

import android.content.Context;
import android.location.LocationManager;

import app.context.ContextHolder;

public class GpsStopTask implements Runnable {
    public final GpsTracker tracker;

    @Override
    public void run() {
        LocationManager locationManager = (LocationManager) ContextHolder.getInstance().application.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(tracker.locationListener);
    }

    public GpsStopTask(GpsTracker tracker) {
        this.tracker = tracker;
    }
}
