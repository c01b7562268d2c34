/*
 * Holds a sensor device's channels, its captions for each language and its refresh flags.
 * DeviceManager.startAll calls startRefresh, which arms pendingRefresh. On the next
 * DeviceGroup.stop, applyPending runs prepareMeasureMode once on every channel and then calls
 * checkRefresh. Subclasses create virtual channels, calibrate, and set channel values.
 * addVirtualChannels stores only a source device code on each virtual channel, and linkExtraData
 * later resolves codes like that into channel references.
 */
package app.core;

import android.util.ArrayMap;

import app.bus.DeviceType;
import app.bus.MeasureMode;
import app.sensor.translation.DefaultLanguage;
import app.sensor.translation.NameCache;
import app.sensor.translation.SensorName;
import app.sensor.translation.SensorNameList;
import app.session.MeasureSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Device {
    public DeviceListener listener;
    public MeasureSession dataSet;
    public UUID uuid = UUID.randomUUID();
    public boolean active = false;
    /**
     * DeviceGroup.cleanup removes an inactive device whose state is 3, or whose state is 2 while
     * the group mode is 2.
     */
    public int lifecycleState = 2;
    public List<Channel> channels = new ArrayList<>();
    /**
     * Stays at Long.MAX_VALUE until startRefresh stamps the current time.
     */
    public long lastUpdateTime = Long.MAX_VALUE;
    public double interval = 0.1;
    public boolean pendingRefresh = false;
    public boolean refreshed = false;
    public boolean autoRefresh = false;
    public String label = "";
    public Map<String, SensorName> captionsByLocale;
    public DeviceType type;
    public String code;
    public String physName;
    public Object tag;

    /**
     * Looks through every language in NameCache.cache and keeps the first SensorName whose
     * physName matches. Languages with no match get no entry. NameCache.cache is filled by
     * DeviceManager's constructor, so a device built before that gets an empty map.
     */
    public Device(DeviceType type, String code, String physName, Object tag){
        Map<String, SensorName> captions = new ArrayMap<>();
        for(Map.Entry<String,SensorNameList> lang: NameCache.cache.entrySet()){
            for(SensorName sn : lang.getValue().physNames){
                String phys = sn.physName;
                if(phys.equals(physName)) {
                    captions.put(lang.getKey(), sn);
                    break;
                }
            }
        }
        captionsByLocale = captions;
        this.type = type;
        this.code = code;
        this.physName = physName;
        this.tag = tag;
    }

    /**
     * Only sets extra.channel for codes that match a channel. Empty codes and unknown codes leave
     * the existing reference untouched.
     */
    public void linkExtraData() {
        for (Channel channel : channels) {
            List<SensorConfig.ExtraData> extraData = channel.config.extraDataArray;
            for (SensorConfig.ExtraData extra : extraData) {
                if (extra.code.isEmpty()) {
                    continue;
                }
                Channel relatedChannel = findChannelByCode(extra.code);
                if (relatedChannel == null) {
                    continue;
                }
                extra.channel = relatedChannel;
            }
        }
    }

    public void addVirtualChannels() {
        // virtual channels get indexes starting from 300
        int index = 300;
        // For these four physical names, the CD09 virtual channel takes index 300. The index
        // advances even when creation returns null, so later indexes never shift.
        if (physName.equals("RL_BLEU_Bio") || physName.equals("RL_BLEU_Eco") || physName.equals("BLEU_Bio") || physName.equals("BLEU_Eco")) {
            List<String> codes = new ArrayList<>();
            codes.add("CD09");
            for (String code : codes) {
                Channel v = createVirtualChannel(code, index);
                if (v != null)
                    v.calculated = true;
                index++;
            }
        }
        // Iterates a snapshot so that channels added by createVirtualChannel do not disturb the
        // loop.
        ArrayList<Channel> copy = new ArrayList<>(channels);
        for (Channel channel : copy) {
            List<String> virtualSensors = channel.config.virtualSensors;
            for (String virtualCode : virtualSensors) {
                String deviceCode = channel.deviceCode;
                // Example: a BLEU_Bio device with one channel that lists two virtual sensors gives
                // them indexes 301 and 302.
                Channel v = createVirtualChannel(virtualCode, index);
                if (v != null) {
                    v.calculated = true;
                    SensorConfig.ExtraData extra = new SensorConfig.ExtraData();
                    // Only the source device code is stored here, so extra.channel stays unset
                    // until linkExtraData runs.
                    extra.code = deviceCode;
                    ArrayList<SensorConfig.ExtraData> list = new ArrayList<>();
                    list.add(extra);
                    v.config.extraDataArray = list;
                }
                index++;
            }
        }
    }

    public void deactivate() {
        active = false;
        if (listener != null) {
            listener.onDeviceStopped(this, null);
        }
    }

    public void activate() {
        active = true;
        if (listener != null) {
            listener.onDeviceStarted(this, null);
        }
    }

    public Channel findChannelByIndex(int index) {
        for (Channel channel : channels) {
            if (channel.index == index) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Returns the first channel whose deviceCode equals code, or null if none matches.
     */
    public Channel findChannelByCode(String code) {
        for (Channel channel: channels){
            if(channel.deviceCode.equals(code))
                return channel;
        }
        return null;
    }

    /**
     * Falls back to physName when there is no caption entry for the default language, or when that
     * entry's caption is null.
     */
    public String getCaption(){
        String lang = DefaultLanguage.defaultLanguage;
        String caption = physName;
        if(captionsByLocale != null) {
            SensorName item = captionsByLocale.get(lang);
            if (item != null && item.caption != null)
                caption = item.caption;
        }
        return caption;
    }

    public boolean isReady(){
        // Needs a session, and that session's state must not be 1. DeviceManager treats state 1
        // the same as having no ready device.
        return (dataSet != null && dataSet.state != 1);
    }

    public void refreshChannels(){
        for(Channel channel : channels)
            channel.reset();
    }

    public void applyPending(MeasureMode mode) {
        // prepareMeasureMode runs once per startRefresh, then the flag is cleared.
        if (pendingRefresh) {
            pendingRefresh = false;
            for (Channel channel : channels) {
                channel.prepareMeasureMode(mode);
            }
        }
        checkRefresh();
    }

    public abstract Channel createVirtualChannel(String code, int index);

    public void updateChannels(){
        for(Channel channel : channels)
            channel.noop();
    }

    /**
     * Because applyPending clears pendingRefresh first, an auto-refreshing device ends up
     * refreshed after stop, whether or not it is active.
     */
    public void checkRefresh(){
        if(!autoRefresh) return;
        if(pendingRefresh && !active) return;
        refreshed = true;
    }

    public String getFormattedCode(){
        // Example: "ABC123" becomes "ABC-123". A code shorter than three characters throws
        // StringIndexOutOfBoundsException.
        return code.substring(0, 3) + "-" + code.substring(3);
    }

    public Object getTag(){ return tag; }

    public abstract void calibrate(Channel channel);
    public abstract void setChannelValues(Channel channel, double[] values);

    public void startRefresh(double start, MeasureMode mode){
        pendingRefresh = true;
        refreshed = false;
        lastUpdateTime = System.currentTimeMillis();
    }
}
