/*
 * Keeps the list of links and numbers new ones. Creation, lookup, clearing and pruning run under
 * one lock, while copyLinks and getMultiPointLinks read the list without it. Pruning looks up each
 * sensor's channel through LibHelper's DeviceManager.
 */
package app.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.core.Channel;
import app.device.manager.DeviceManager;
import app.links.Link;
import app.links.SensorEntry;
import app.sensor.list.SharedState;
import ru.rl.rl4.R;

public class LinkManager {
    public static LinkManager instance = null;
    public final Object lock = new Object();

    public final List<Link> links = new ArrayList<>();
    /**
     * Starts at 1 and is not reset by clearLinks: after links 1 and 2 and a clear, the next title
     * ends in 3.
     */
    public int linkCounter = 1;

    public static LinkManager getInstance() {
        if (instance == null) instance = new LinkManager();
        return instance;
    }

    public Link createLink(){
        synchronized (lock){
            Link link = new Link();
            // ContextHelper must be initialized for the title template.
            link.title =  ContextHelper.getInstance().getString(R.string.LINK_CAPTION_TEMPLATE) + " " + linkCounter;
            links.add(link);
            ++linkCounter;
            return link;
        }
    }

    public List<Link> copyLinks(){
        // Shallow copy: the new list holds the same Link objects.
        return new ArrayList<>(links);
    }

    public Link findLink(UUID uuid){
        synchronized (lock){
            for(Link link: links){
                // Returns the first link whose uuid equals the argument, or null.
                if(link.uuid.equals(uuid)) return link;
            }
            return null;
        }
    }

    public List<Link> getMultiPointLinks(){
        List<Link> result = new ArrayList<>();
        for(Link link : links){
            // Keeps only links with at least two sensors.
            if(link.sensors.size()>1) result.add(link);
        }
        return result;
    }

    public void clearLinks(){
        synchronized (lock) {
            links.clear();
            SharedState sl = SharedState.getInstance();
            // Clearing links also resets SharedState to version 1 with no data.
            sl.version = 1;
            sl.data = null;

        }
    }

    public void removeHiddenPoints(){
        synchronized (lock) {
            DeviceManager dm = LibHelper.getManager();
            for(Link link : links){
                // Entries are deleted through Iterator.remove, because removing from the list
                // directly during the loop would throw ConcurrentModificationException.
                Iterator<SensorEntry> it = link.sensors.listIterator();
                while (it.hasNext()) {
                    Channel channel = dm.findSensorByUuid(it.next().sensorId);
                    // Only entries whose channel exists and is hidden are removed; unknown sensor
                    // ids stay.
                    if (channel != null && !channel.config.isVisible) it.remove();
                }
            }
        }
    }

    public void removeInvalidPoints(){
        synchronized (lock) {
            DeviceManager dm = LibHelper.getManager();
            for(Link link : links){
                Iterator<SensorEntry> it = link.sensors.listIterator();
                while (it.hasNext()) {
                    Channel channel = dm.findSensorByUuid(it.next().sensorId);
                    // Stricter than removeHiddenPoints: it also removes unknown sensors and
                    // channels of inactive devices. A link left with no sensors stays in the list.
                    if (channel == null || !channel.device.active || !channel.config.isVisible) it.remove();
                }
            }
        }
    }
}
