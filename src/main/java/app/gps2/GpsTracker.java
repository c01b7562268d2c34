/*
 * Process-wide holder of the latest location fix. Its listener, registered by GpsStartTask and
 * removed by GpsStopTask, writes position, altitude, speed and a fix quality under lock.
 * VirtualGpsDevice reads altitude and speed under the same lock, and getPositionItems turns
 * latitude and longitude into display strings. Until a fix arrives, latitude, longitude and
 * altitude are NaN and fixQuality is 1.
 */
package app.gps2;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.core.SensorConfig;
import app.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class GpsTracker {
    public static GpsTracker instance;
    public final Object lock = new Object();
    public final LocationListener locationListener = new LocationListener() {
        //Update de location changes
        @Override
        public void onLocationChanged(Location location) {
            synchronized (lock) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                altitude = location.getAltitude();
                speed = location.getSpeed();
                // Fix quality comes from the satellite count in the extras: under 4 gives 1, 4 to
                // 6 gives 2, more than 6 gives 3, so 5 satellites give 2. Without the count it
                // falls back to 1.
                if (location.getExtras() != null && location.getExtras().containsKey("satellites")) {
                    int sats = location.getExtras().getInt("satellites");
                    fixQuality = sats >= 4 ? (sats > 6 ? 3 : 2) : 1;
                } else {
                    fixQuality = 1;
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    public double longitude;
    public double latitude;
    public double altitude;
    public double speed;
    public int fixQuality;

    public GpsTracker() {
        longitude = Double.NaN;
        latitude = Double.NaN;
        altitude = Double.NaN;
        speed = 0;
        fixQuality = 1;
    }

    public static GpsTracker getInstance() {
        if (instance == null) {
            instance = new GpsTracker();
        }
        return instance;
    }

    /**
     * Holding the lock for the whole build keeps latitude and longitude from the same fix. Returns
     * an empty list when either is NaN. Otherwise it returns six items in a fixed order: decimal
     * latitude and longitude rounded to 8 places, then both in degrees, minutes and decimal
     * seconds, then both with whole seconds.
     */
    public List<SensorConfig.ExtraData> getPositionItems() {
        synchronized (lock) {
            List<SensorConfig.ExtraData> items = new ArrayList<SensorConfig.ExtraData>();

            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                return items;
            }

            {
                SensorConfig.ExtraData ex = new SensorConfig.ExtraData();
                ex.value = NumberUtil.formatRounded(latitude, 8, false);
                items.add(ex);
            }
            {
                SensorConfig.ExtraData ex = new SensorConfig.ExtraData();
                ex.value = NumberUtil.formatRounded(longitude, 8, false);
                items.add(ex);
            }
            {
                String lat = Location.convert(latitude, Location.FORMAT_SECONDS);
                String lon = Location.convert(longitude, Location.FORMAT_SECONDS);
                // Location.convert with FORMAT_SECONDS separates fields with colons, so the first
                // colon becomes a degree sign and the remaining one a prime, leaving the seconds
                // unmarked.
                lat = lat.replaceFirst(":", "°");
                lat = lat.replace(":", "\u2032");
                lon = lon.replaceFirst(":", "°");
                lon = lon.replace(":", "\u2032");
                {
                    SensorConfig.ExtraData ex = new SensorConfig.ExtraData();
                    ex.value = lat;
                    items.add(ex);
                }
                {
                    SensorConfig.ExtraData ex = new SensorConfig.ExtraData();
                    ex.value = lon;
                    items.add(ex);
                }

                {
                    SensorConfig.ExtraData ex = new SensorConfig.ExtraData();
                    // Degrees and minutes plus the seconds rounded to a whole number and a double
                    // prime, for example 48°8′23″; 59.5 seconds or more carry into the minutes.
                    ex.value = formatWholeSeconds(latitude);
                    items.add(ex);
                }
                {

                    SensorConfig.ExtraData ex = new SensorConfig.ExtraData();
                    ex.value = formatWholeSeconds(longitude);
                    items.add(ex);
                }
            }
            return items;
        }

    }

    /**
     * Works on whole seconds of the absolute value and prefixes the sign separately, so -0.5 gives
     * 1800 seconds and prints as -0°30′0″ rather than losing the sign on a zero degree part.
     */
    private static String formatWholeSeconds(double coord) {
        long total = Math.round(Math.abs(coord) * 3600);
        return (coord < 0 ? "-" : "") + (total / 3600) + "°" + ((total / 60) % 60) + "\u2032" + NumberUtil.formatRounded(total % 60, 0, false) + "\u2033";
    }
}
