/*
 * On each main-loop tick, reads the GPS channel's extra data and fills four text views on a
 * GpsFragment. Items 0 and 1 are decimal coordinates, parsed only to get their sign. Items 2 and 3
 * are displayed with any leading minus removed and a hemisphere word appended. onReady runs one
 * tick at once and then registers for ticks, and stop unregisters.
 */
package app.gps;

import app.core.Channel;
import app.core.SensorConfig;
import app.device.ContextHelper;
import app.log.Logger;
import app.loop.MainLoop;

import java.util.List;

import ru.rl.rl4.R;

public class GpsPresenterImpl implements GpsPresenter {
    public Channel gpsData;
    public GpsView view;

    public GpsPresenterImpl(GpsView view, Channel gpsData) {
        this.gpsData = gpsData;
        this.view = view;
        ((GpsFragment)view).presenter = this;
    }

    @Override
    public void onTick() {
        double latitude;
        double longitude;
        String latitudeM;
        String longitudeM;

        List<SensorConfig.ExtraData> data = gpsData.config.extraDataArray;

        // Items 4 and 5 are never read, yet a list with fewer than six items blanks all four
        // fields.
        if (data.size() < 6) {
            ((GpsFragment) view).latitudeOld.setText("");
            ((GpsFragment) view).latitudeModern.setText("");
            ((GpsFragment) view).longitudeOld.setText("");
            ((GpsFragment) view).longitudeModern.setText("");
            return;
        }

        try {
            // Commas are turned into points so that "55,75" parses as 55.75. A parse failure only
            // logs, and the previous texts stay on screen.
            latitude = Double.parseDouble(data.get(0).value.replace(",", "."));
            longitude = Double.parseDouble(data.get(1).value.replace(",", "."));
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return;
        }

        String valueStr = data.get(2).value;

        if (valueStr.startsWith("-")) {
            valueStr = valueStr.substring(1);
        }

        // A latitude of exactly 0.0 fails the > 0.0 test and gets the south label. In the same
        // way, a longitude of 0.0 gets the west label.
        latitudeM = valueStr + " " + ContextHelper.getInstance().getString(latitude > 0.0 ? R.string.GPS_NORTH_LATITUDE : R.string.GPS_SOUTH_LATITUDE);

        valueStr = data.get(3).value;

        if (valueStr.startsWith("-")) {
            valueStr = valueStr.substring(1);
        }

        longitudeM = valueStr + " " + ContextHelper.getInstance().getString(longitude > 0.0 ? R.string.GPS_EAST_LONGITUDE : R.string.GPS_WEST_LONGITUDE);

        ((GpsFragment) view).latitudeOld.setText(latitudeM);
        ((GpsFragment) view).latitudeModern.setText("(" + data.get(0).value + ")");

        ((GpsFragment) view).longitudeOld.setText(longitudeM);
        ((GpsFragment) view).longitudeModern.setText("(" + data.get(1).value + ")");
    }

    @Override
    public void onReady() {
        // Running a tick first fills the fields before the loop's first callback arrives.
        onTick();
        MainLoop.getInstance().addTickListener(this);
    }

    @Override
    public void stop() {
        MainLoop.getInstance().removeTickListener(this);
    }
}
