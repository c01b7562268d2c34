/*
 * Holds one recorded batch's period in milliseconds, its sample count, its start time and its
 * per-channel entries, plus a ready flag that MeasureSession sets once the batch is finished.
 */
package app.session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Batch of measurement samples */
public class Batch {
    public int periodMs;
    public int count;
    public Date startTime;

    public boolean ready = false;
    public List<ChannelEntry> items = new ArrayList<>();

    public Batch(int id, int periodMs, int count, Date startTime) {
        this.periodMs = periodMs;
        this.count = count;
        this.startTime = startTime;
    }
}
