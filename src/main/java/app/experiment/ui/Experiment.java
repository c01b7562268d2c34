/*
 * Holds one experiment: a uuid identity, a title and number, and a table of string values, with
 * one fixed-length column array per series id. names keeps series ids in the order they were
 * added, and columns holds their arrays. Writes go through setValue and clearColumn, which
 * silently ignore out-of-range positions instead of throwing. Points for charting are stored
 * separately in pointsByIndex under integer keys.
 */
package app.experiment.ui;

import b.b.a.a.d.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Experiment {

    public final UUID uuid;
    public String title;
    public String number;
    public final List<String> names = new ArrayList<>();
    /**
     * Each array's length is fixed by the count given to addSeries; calling addSeries again for
     * the same id replaces the array, dropping its values, and appends the id to names a second
     * time.
     */
    public final Map<String, String[]> columns = new HashMap<>();

    public final Map<Integer, List<Entry>> pointsByIndex = new HashMap<>();
    public boolean active = true;
    public boolean locked = false;

    public Experiment(UUID uuid, String title, String number) {
        this.uuid = uuid;
        this.title = title;
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public String[] getValues(String name) {
        return columns.get(name);
    }

    public void addSeries(String deviceId, int count) {
        names.add(deviceId);
        columns.put(deviceId, new String[count]);
    }

    /**
     * Does nothing for an unknown id or an index outside the array; for example, with count 3,
     * index 3 fails the length check (3 < 4) and is ignored.
     */
    public void setValue(String deviceId, int index, String value) {
        String[] values = columns.get(deviceId);
        if (values == null || index < 0 || values.length < index + 1) return;
        values[index] = value;
    }

    /**
     * Blanks one position across all series; arrays too short to have that position are skipped,
     * so series of different lengths never throw.
     */
    public void clearColumn(int column) {
        if (column < 0) return;
        for (String[] values : columns.values()) {
            if (values.length >= column + 1) {
                values[column] = "";
            }
        }
    }

    /**
     * Identity is the uuid alone, so title, number or data changes never affect equality; the
     * exact class check means a subclass instance never equals an Experiment.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Experiment.class != o.getClass()) return false;
        Experiment that = (Experiment) o;
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    public List<Entry> getPoints(Integer deviceId) {
        return pointsByIndex.get(deviceId);
    }

    /**
     * Returns an empty string rather than throwing when the index is negative or past the end of
     * names.
     */
    public String getName(int seriesIndex) {
        if (seriesIndex < 0 || names.size() < seriesIndex + 1) return "";
        return names.get(seriesIndex);
    }

    public int size() {
        return names.size();
    }

    /**
     * True only when addSeries has registered the id, because that is the only place arrays are
     * put into columns.
     */
    public boolean hasSeries(String sensorId) {
        return columns.get(sensorId) != null;
    }
}
