package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for one of the program's BLE sensors, not the app: a device is not rebuilt, so this plays
 * one at Android's Bluetooth API, through Robolectric's shadows (and {@link ShadowSensorGatt} for
 * reads and writes). It advertises as RL_&lt;Model&gt;_&lt;Serial&gt;, holds the GATT services
 * that the program connects to, and answers from its own state: the channel slots it carries (codes
 * from the configurations in res/raw), the reading per channel that the caller sets in raw units,
 * the dividers, modes and coefficients it is sent, and the data interval written to 0013. Its
 * logger (service 0030) holds batches that the caller gives or that a logging run records from the
 * readings. Its radio is a thread of its own: what it sends reaches the phone in order there, as
 * GATT callbacks come on a thread other than the main one, and its data and logging run in real
 * time.
 */
public final class BleSensor {
    static final Map<String, BleSensor> IN_RANGE = new ConcurrentHashMap<>();
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int SLOTS = 9;
    static int made;

    public final String name;
    public final String address;
    public int rssi = -60;
    public int battery = 87;
    public String hardware = "2";
    public String firmware = "2.1.5";
    /** The channel slots, by index; null where the slot is empty. */
    public final Slot[] slots = new Slot[SLOTS];
    /** The live data interval in ms, as 0013 was last written. */
    public volatile int intervalMs = 100;
    /** The logger: its batches, how many it holds, and the period, slots and modes of the next run. */
    public final List<Batch> batches = new CopyOnWriteArrayList<>();
    public int capacity = 8;
    public volatile int logPeriodMs = 1000;
    public int minPeriodMs = 10;
    public final int[] logDividers = new int[SLOTS];
    public final int[] logModes = new int[SLOTS];
    static final int MEMORY_ROWS = 4096;

    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "radio");
        thread.setDaemon(true);
        return thread;
    });
    volatile ScheduledFuture<?> streaming;
    ScheduledFuture<?> logging;
    Batch recording;
    long clock;
    long clockSetAt;
    volatile int cut = -1;
    final Map<Integer, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    ScanResult advertised;
    BluetoothGatt gatt;
    int counter;
    volatile int lose;
    volatile int garble;

    /** One channel of the sensor. */
    public static final class Slot {
        public final int code;
        public final int bits;
        public final int modes;
        /** What the channel measures now, in raw units. */
        public volatile int reading;
        public volatile int mode;
        public volatile int divider;
        /** The reading at the last zero command; what streams is measured from it. */
        public volatile int zero;
        /** Eight coefficients per mode; a blank memory (all bits set) reads as NaN. */
        public final float[][] coefficients;

        Slot(int code, int bits, int modes) {
            this.code = code;
            this.bits = bits;
            this.modes = modes;
            coefficients = new float[modes][8];
            for (float[] mode : coefficients) {
                Arrays.fill(mode, Float.intBitsToFloat(0xFFFFFFFF));
            }
        }
    }

    public BleSensor(String model, String serial) {
        name = "RL_" + model + "_" + serial;
        made++;
        address = String.format("C0:FF:EE:00:%02X:%02X", (made >> 8) & 0xFF, made & 0xFF);
    }

    /** Fills the next empty slot with a channel of this code, sample width (12, 16, 24) and mode count. */
    public BleSensor channel(int code, int bits, int modes) {
        int i = 0;
        while (slots[i] != null) {
            i++;
        }
        slots[i] = new Slot(code, bits, modes);
        return this;
    }

    public static BleSensor at(String address) {
        return IN_RANGE.get(address);
    }

    /** Every sensor leaves: its radio falls silent. */
    public static void outOfRange() {
        for (BleSensor sensor : IN_RANGE.values()) {
            sensor.radio.shutdownNow();
        }
        IN_RANGE.clear();
    }

    /** The sensor goes out of reach: a scan no longer hears it and its link drops. */
    public void outOfReach() {
        IN_RANGE.remove(address);
        post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    /** Sends on the radio, after whatever it is sending now; nothing once out of range. */
    void post(Runnable task) {
        later(task, 0);
    }

    ScheduledFuture<?> later(Runnable task, int ms) {
        try {
            return radio.schedule(guarded(task), ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }

    /** Whether live data is going out. */
    public boolean streaming() {
        ScheduledFuture<?> next = streaming;
        return next != null && !next.isDone();
    }

    /** Brings the sensor in range: from now on an LE scan hears its advertisement. */
    public BleSensor inRange() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        advertised = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
        IN_RANGE.put(address, this);
        return this;
    }

    /** Flags, then the complete local name. */
    byte[] advertisement() {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(text.length + 1);
        out.write(0x09);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** A phone opened a connection: the link comes up once the phone's call has returned. */
    void connect(BluetoothGatt gatt) {
        this.gatt = gatt;
        characteristics.clear();
        shadowOf(gatt).addDiscoverableService(service(0x0001, 0x0002, READ | NOTIFY));
        shadowOf(gatt).addDiscoverableService(service(0x0003, 0x0004, READ));
        shadowOf(gatt).addDiscoverableService(service(0x0010, 0x0011, NOTIFY, 0x0012, WRITE | NOTIFY,
                0x0013, READ | WRITE, 0x0014, READ, 0x0015, READ));
        shadowOf(gatt).addDiscoverableService(service(0x0030, 0x0031, NOTIFY, 0x0032, WRITE | NOTIFY,
                0x0033, READ | WRITE, 0x0034, READ, 0x0035, READ));
        BluetoothGattService info = new BluetoothGattService(sig(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(0x2A27, sig(0x2A27), READ));
        info.addCharacteristic(characteristic(0x2A28, sig(0x2A28), READ));
        shadowOf(gatt).addDiscoverableService(info);
        new Handler(Looper.getMainLooper()).post(() -> post(() -> shadowOf(gatt).notifyConnection(address)));
    }

    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /** A service of this sensor's own UUIDs, with pairs of characteristic id and properties. */
    BluetoothGattService service(int id, int... members) {
        BluetoothGattService service = new BluetoothGattService(own(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < members.length; i += 2) {
            service.addCharacteristic(characteristic(members[i], own(members[i]), members[i + 1]));
        }
        return service;
    }

    BluetoothGattCharacteristic characteristic(int id, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristics.put(id, c);
        return c;
    }

    static UUID own(int id) {
        return UUID.fromString(String.format("BA9B%04X-F83F-4083-9B8D-F5A41A959C4F", id));
    }

    static UUID sig(int id) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", id));
    }

    static int id(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The value of a characteristic as it is read now. */
    byte[] read(UUID uuid) {
        switch (id(uuid)) {
            case 0x0002:
                return new byte[]{(byte) battery};
            case 0x0013:
                return le(2).putShort((short) intervalMs).array();
            case 0x0014: {
                ByteBuffer codes = le(2 * SLOTS);
                for (Slot slot : slots) {
                    codes.putShort((short) (slot == null ? 0xFFFF : slot.code));
                }
                return codes.array();
            }
            case 0x0015: {
                // Per slot: whether its mode is switchable, then the mode count with the width flags.
                byte[] config = new byte[2 * SLOTS];
                for (int i = 0; i < SLOTS; i++) {
                    Slot slot = slots[i];
                    if (slot != null) {
                        config[2 * i] = (byte) (slot.modes > 1 ? 1 : 0);
                        config[2 * i + 1] = (byte) (slot.modes | (slot.bits == 12 ? 0x80 : slot.bits == 24 ? 0x20 : 0));
                    }
                }
                return config;
            }
            case 0x0033:
                return le(4).putInt(logPeriodMs).array();
            case 0x2A27:
                return hardware.getBytes(StandardCharsets.US_ASCII);
            case 0x2A28:
                return firmware.getBytes(StandardCharsets.US_ASCII);
            default:
                return new byte[0];
        }
    }

    /** A value the phone wrote. */
    void written(UUID uuid, byte[] value) {
        switch (id(uuid)) {
            case 0x0012:
                command(value);
                break;
            case 0x0013:
                intervalMs = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
            case 0x0032:
                logCommand(value);
                break;
            case 0x0033:
                logPeriodMs = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
        }
    }

    void command(byte[] v) {
        byte[] echo = v.clone();
        echo[0] |= (byte) 0x80;
        switch (v[0]) {
            case 0x01: {
                boolean start = false;
                for (int i = 0; i < SLOTS; i++) {
                    if (slots[i] != null) {
                        slots[i].divider = v[2 + i] & 0xFF;
                        start |= slots[i].divider > 0;
                    }
                }
                reply(echo);
                if (streaming != null) {
                    streaming.cancel(false);
                }
                counter = 0;
                streaming = start ? later(this::tick, intervalMs) : null;
                break;
            }
            case 0x03:
                for (int i = 0; i < SLOTS; i++) {
                    if (slots[i] != null && v[2 + i] < slots[i].modes) {
                        slots[i].mode = v[2 + i];
                    }
                }
                reply(echo);
                break;
            case 0x0A:
            case 0x0B: {
                float[] coefficients = coefficients(v[1]);
                ByteBuffer answer = le(18).put((byte) (v[0] | 0x80)).put(v[1]);
                for (int i = v[0] == 0x0A ? 0 : 4, end = i + 4; i < end; i++) {
                    answer.putFloat(coefficients == null ? Float.intBitsToFloat(0xFFFFFFFF) : coefficients[i]);
                }
                reply(answer.array());
                break;
            }
            case 0x0C:
            case 0x0D: {
                float[] coefficients = coefficients(v[1]);
                ByteBuffer floats = ByteBuffer.wrap(v, 2, 16).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = v[0] == 0x0C ? 0 : 4, end = i + 4; coefficients != null && i < end; i++) {
                    coefficients[i] = floats.getFloat();
                }
                reply(echo);
                break;
            }
            case 0x12:
                if (v[1] < SLOTS && slots[v[1]] != null) {
                    slots[v[1]].zero = slots[v[1]].reading;
                }
                reply(echo);
                break;
        }
    }

    /** The coefficients that a calibration command's second byte (channel, mode) names. */
    float[] coefficients(byte channelMode) {
        int channel = (channelMode >> 4) & 0xF;
        int mode = channelMode & 0xF;
        Slot slot = channel < SLOTS ? slots[channel] : null;
        return slot == null || mode >= slot.modes ? null : slot.coefficients[mode];
    }

    /** One logged run in the logger's memory: when and how it was logged, and its sample rows. */
    public static final class Batch {
        /** Seconds since the epoch, by the logger's clock. */
        public final long start;
        public final int periodMs;
        public final int[] dividers = new int[SLOTS];
        public final int[] modes = new int[SLOTS];
        /** A row a period: each logged slot's samples, as many as its divider, in slot order. */
        public final List<int[]> rows = new CopyOnWriteArrayList<>();

        public Batch(long start, int periodMs) {
            this.start = start;
            this.periodMs = periodMs;
        }
    }

    /** The logger's commands on 0032; its data goes out on 0031. */
    void logCommand(byte[] v) {
        byte[] echo = v.clone();
        echo[0] |= (byte) 0x80;
        switch (v[0]) {
            case 0x00:
                stopLogging();
                int rows = 0;
                for (Batch batch : batches) {
                    rows += batch.rows.size();
                }
                notify(0x0032, new byte[]{(byte) 0x80, v[1], (byte) batches.size(), (byte) capacity,
                        (byte) (100 - 100 * rows / MEMORY_ROWS)});
                break;
            case 0x02: {
                Batch batch = v[1] < batches.size() ? batches.get(v[1]) : null;
                if (batch != null) {
                    notify(0x0032, le(18).put((byte) 0x82).put(v[1]).putLong(batch.start)
                            .putInt(batch.periodMs).putInt(batch.rows.size()).array());
                }
                break;
            }
            case 0x0D: {
                // 0x80 asks for the configuration of the next run, an index for that batch's.
                Batch batch = v[1] == (byte) 0x80 ? null : v[1] < batches.size() ? batches.get(v[1]) : null;
                byte[] config = new byte[2 + 2 * SLOTS];
                config[0] = (byte) 0x8D;
                config[1] = v[1];
                for (int i = 0; i < SLOTS; i++) {
                    config[2 + i] = (byte) (batch == null ? logDividers[i] : batch.dividers[i]);
                    config[2 + SLOTS + i] = (byte) (batch == null ? logModes[i] : batch.modes[i]);
                }
                notify(0x0032, config);
                break;
            }
            case 0x0E:
                for (int i = 0; i < SLOTS; i++) {
                    logDividers[i] = v[2 + i];
                    logModes[i] = v[2 + SLOTS + i];
                }
                notify(0x0032, echo);
                break;
            case 0x0F:
                notify(0x0032, le(6).put((byte) 0x8F).put(v[1]).putInt(minPeriodMs).array());
                break;
            case 0x0B:
                clock = ByteBuffer.wrap(v, 2, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
                clockSetAt = System.currentTimeMillis();
                notify(0x0032, echo);
                break;
            case 0x0A:
                stopLogging();
                recording = new Batch(clock + (System.currentTimeMillis() - clockSetAt) / 1000, logPeriodMs);
                System.arraycopy(logDividers, 0, recording.dividers, 0, SLOTS);
                System.arraycopy(logModes, 0, recording.modes, 0, SLOTS);
                batches.add(recording);
                logging = later(this::logTick, logPeriodMs);
                notify(0x0032, echo);
                break;
            case 0x01:
                // 01 00 'E' 'R' 'S' 00: stop and erase the memory.
                stopLogging();
                batches.clear();
                notify(0x0032, echo);
                break;
            case 0x08:
                notify(0x0032, new byte[]{(byte) 0x88, v[1]});
                if (v[1] < batches.size()) {
                    Batch batch = batches.get(v[1]);
                    int sent = cut >= 0 ? Math.min(cut, batch.rows.size()) : batch.rows.size();
                    cut = -1;
                    for (int row = 0; row < sent; row++) {
                        notify(0x0031, logRow(batch, row));
                    }
                }
                notify(0x0031, new byte[]{(byte) 0xFF});
                break;
            case 0x07: {
                notify(0x0032, new byte[]{(byte) 0x87, v[1]});
                int row = ByteBuffer.wrap(v, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                if (v[1] < batches.size() && row < batches.get(v[1]).rows.size()) {
                    notify(0x0031, logRow(batches.get(v[1]), row));
                }
                break;
            }
        }
    }

    /** A logged row on 0031: the low byte of its index, then its samples in each slot's width. */
    byte[] logRow(Batch batch, int row) {
        Packer packet = new Packer();
        packet.out.write(row & 0xFF);
        int[] samples = batch.rows.get(row);
        for (int i = 0, n = 0; i < SLOTS; i++) {
            for (int j = 0; j < batch.dividers[i]; j++) {
                packet.sample(samples[n++], slots[i].bits);
            }
        }
        return packet.bytes();
    }

    /** A logging run takes each logged slot's reading, as many times as its divider, every period. */
    void logTick() {
        if (recording == null) {
            return;
        }
        List<Integer> row = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            for (int j = 0; j < recording.dividers[i]; j++) {
                row.add(slots[i].reading - slots[i].zero);
            }
        }
        recording.rows.add(row.stream().mapToInt(Integer::intValue).toArray());
        logging = later(this::logTick, recording.periodMs);
    }

    void stopLogging() {
        recording = null;
        if (logging != null) {
            logging.cancel(false);
        }
    }

    /** The next batch read stops after this many rows, as if the transfer broke off. */
    public void cutNextRead(int rows) {
        cut = rows;
    }

    /** Sends a channel's status code (0x13), as the sensor does when something about it changes. */
    public void reportStatus(int slot, int code) {
        byte[] status = new byte[2 + SLOTS];
        Arrays.fill(status, (byte) 0xFF);
        status[0] = 0x13;
        status[1] = 0;
        status[2 + slot] = (byte) code;
        notify(0x0012, status);
    }

    /** A reply on 0012; a garbled one arrives with its last byte flipped. */
    void reply(byte[] value) {
        if (garble > 0) {
            garble--;
            value[value.length - 1] ^= (byte) 0xFF;
        }
        notify(0x0012, value);
    }

    /** The next replies to commands are garbled on the way. */
    public void garble(int replies) {
        garble += replies;
    }

    /** The next packets of the live data are lost on the way, their counters spent. */
    public void lose(int packets) {
        lose += packets;
    }

    boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** One packet of live data: the counter, then each slot's samples, as many as its divider. */
    void tick() {
        if (!connected()) {
            return;
        }
        Packer packet = new Packer();
        packet.out.write(counter);
        counter = (counter + 1) & 0xFF;
        for (Slot slot : slots) {
            for (int i = 0; slot != null && i < slot.divider; i++) {
                packet.sample(slot.reading - slot.zero, slot.bits);
            }
        }
        if (lose > 0) {
            lose--;
        } else {
            notify(0x0011, packet.bytes());
        }
        streaming = later(this::tick, intervalMs);
    }

    /** Samples little-endian; two 12-bit samples share three bytes (AB CD EF are 0xDAB, 0xEFC). */
    static final class Packer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nibble = -1;

        void sample(int value, int bits) {
            if (bits == 12) {
                if (nibble < 0) {
                    out.write(value & 0xFF);
                    nibble = (value >> 8) & 0xF;
                } else {
                    out.write(nibble | (value & 0xF) << 4);
                    out.write((value >> 4) & 0xFF);
                    nibble = -1;
                }
                return;
            }
            for (int i = 0; i < bits / 8; i++) {
                out.write((value >> (8 * i)) & 0xFF);
            }
        }

        byte[] bytes() {
            if (nibble >= 0) {
                out.write(nibble);
            }
            return out.toByteArray();
        }
    }

    /** A notification, when the phone has enabled it on that characteristic. */
    void notify(int id, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(id);
        BluetoothGatt link = gatt;
        post(() -> {
            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
            if (link == gatt && connected() && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                c.setValue(value);
                shadowOf(link).getGattCallback().onCharacteristicChanged(link, c, value);
            }
        });
    }
}
