/*
 * Holds one link: a title, a random UUID, an axis-range box and an ordered list of sensor entries,
 * each with a sensor id and an axis state. The query methods scan the entries in order and compare
 * ids with equals, so they work for any list size, including empty. removeSensor and ensureY1
 * change the entries in place; after removing a Y1 sensor, a caller can call ensureY1 to promote a
 * Y2 sensor.
 */
package app.links;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Link {
    public String title;
    public boolean autoAxis;
    public UUID uuid = UUID.randomUUID();
    /**
     * The bounds start at opposite extremes, with min above max, so the box stays empty until
     * values are folded in.
     */
    public float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE,
            minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    public List<SensorEntry> sensors = new ArrayList<>();

    public Link() {
        autoAxis = false;
    }

    public boolean hasSensor(UUID sensorId) {
        for (SensorEntry e: sensors) {
            if (e.sensorId.equals(sensorId))
                return true;
        }
        return false;
    }

    public SensorState getSensorAxis(UUID sensorId) {
        for (SensorEntry e: sensors) {
            if (e.sensorId.equals(sensorId))
                return e.state;
        }
        // Null means the sensor is not in this link, which is distinct from any axis state.
        return null;
    }

    /**
     * Also true for an empty list.
     */
    public boolean isXAxisFree() {
        for (SensorEntry e: sensors) {
            if (e.state == SensorState.X)
                return false;
        }
        return true;
    }

    public boolean hasMultipleY1() {
        int result = 0;
        for (SensorEntry e: sensors) {
            if (e.state == SensorState.Y1)
                result++;
        }
        // True only from two Y1 entries upward; one or zero gives false.
        return result > 1;
    }

    public void removeSensor(UUID sensorId) {
        // Removing through the iterator keeps the loop valid and drops every entry with this id,
        // not only the first.
        for (Iterator<SensorEntry> it = sensors.iterator(); it.hasNext(); ) {
            SensorEntry e = it.next();
            if (e.sensorId.equals(sensorId)) {
                it.remove();
            }
        }
    }

    /**
     * Changes at most one entry: states [X, Y2, Y2] become [X, Y1, Y2], while a list with no Y1
     * and no Y2 stays as it is.
     */
    public void ensureY1() {
        boolean hasY1 = false;
        for (SensorEntry e: sensors) {
            if (e.state == SensorState.Y1) {
                hasY1 = true;
                break;
            }
        }

        // Если на Y1 никого нет, первый сенсор с Y2 переводится на Y1
        if (!hasY1) {
            for (SensorEntry e: sensors) {
                if (e.state == SensorState.Y2) {
                    e.state = SensorState.Y1;
                    break;
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }
}
