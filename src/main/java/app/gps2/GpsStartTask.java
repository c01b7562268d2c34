/*
 * Resets the tracker to its no-fix values, then registers the tracker's listener for location
 * updates every 100 ms with no minimum distance. It is posted to the main looper because this
 * requestLocationUpdates overload delivers callbacks on the calling thread's Looper. The GPS
 * provider is used only with fine permission. The network provider is used whenever it is enabled
 * and either permission is granted.
 */
package app.gps2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.context.ContextHolder;

public class GpsStartTask implements Runnable {
    public final GpsTracker tracker;


    @Override
    public void run() {
        tracker.latitude = Double.NaN;
        tracker.longitude = Double.NaN;
        tracker.altitude = Double.NaN;
        tracker.speed = 0;
        tracker.fixQuality = 1;

        Context ctx = ContextHolder.getInstance().application;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        boolean fine = ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (!fine &&
                ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // Registers nothing unless at least one location permission is granted.
            return;
        }
        if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, tracker.locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0, tracker.locationListener);
        }
    }

    public GpsStartTask(GpsTracker tracker) {
        this.tracker = tracker;
    }
}
