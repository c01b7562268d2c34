/*
 * Runs a request-response exchange with a USB bulk device. open closes any earlier session, then
 * starts a read thread that runs every 5 ms. Each pass appends incoming bytes to a ByteQueue,
 * extracts the frame expected for the last command, and sends the next queued packet once no
 * command is outstanding. For each command, retry asks the MeasDevice listener for the expected
 * header and body length, clears buffered input and writes the command; the reply, or null after a
 * repeated timeout, goes to the listener's handleResponse. Packets flagged by send's reset wait
 * for the start prefix, and the processor lock guards this state between the thread and retry.
 */
package app.usb.serial;

import android.util.Pair;

import app.log.Logger;
import app.meas.MeasDevice;
import device.usb.PacketQueue;
import device.usb.UsbBulkDevice;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SerialDataProcessor {
    public Callback listener;
    public Lock lock = new ReentrantLock();
    public boolean running = false;
    public UsbBulkDevice device;

    public interface Callback {
        void handleResponse(byte[] response);
    }

    public ByteQueue buffer;
    public PacketQueue sendQueue;
    public Thread readThread;

    /**
     * Milliseconds without a reply before the last command is resent once and then reported as
     * failed; retry overwrites it with each packet's timeout.
     */
    public int timeout = 500;
    /**
     * Header the reply must start with, from makeHeader; null means no frame is awaited.
     */
    public byte[] pending;
    public int expectedLength = 0;
    /**
     * Epoch milliseconds of the last write or prefix, and of the prefix alone; they time the reply
     * timeout and the pause after the prefix.
     */
    public long lastReadTime = Long.MAX_VALUE;
    public long lastChangeTime = Long.MAX_VALUE;
    public byte[] lastCommand = null;
    /**
     * Set after the one automatic resend and cleared by reset.
     */
    public boolean retried = false;
    public boolean appendTail = false;
    public byte[] prefix = null;
    /**
     * 0 idle, 1 waiting for the start prefix, 2 prefix received with sending allowed.
     */
    public int state = 0;

    /**
     * Clears running and spins until the read thread has ended, then closes the connection and
     * drops buffers, so a later open starts in state 0 with no outstanding command.
     */
    public void close() {
        try {
            running = false;
            if (readThread != null) {
                while (readThread.isAlive()) {

                }
            }

            if (device != null && device.connection != null) {
                device.connection.close();
            }
            buffer = null;
            device = null;
            sendQueue = null;
            pending = null;
            lastCommand = null;
            state = 0;
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    /**
     * Only queues the packet for the read thread; nothing is written here. With reset true the
     * packet's offset is 1, which makes the thread wait for the start prefix before sending it.
     * Errors, such as a null queue after close, are logged.
     */
    public void send(byte[] cmd, int timeout, boolean reset) {
        try {
            PacketQueue queue = sendQueue;
            queue.lock.lock();
            PacketQueue.Packet packet = queue.new Packet(cmd, (reset ? 1 : 0), timeout);
            queue.packets.add(packet);
            queue.lock.unlock();
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }

    /**
     * Makes cmd the outstanding command. Input queued so far is discarded so old bytes cannot
     * match, the expected header and length come from the listener, and the timeout clock
     * restarts. Returns false if the write fails or any step throws; the listener is cast to
     * MeasDevice.
     */
    public final boolean retry(byte[] cmd, int timeout) {

        boolean success = true;
        lock.lock();
        try {

            ByteQueue queue = buffer;
            queue.lock.lock();
            queue.bytes.clear();
            queue.lock.unlock();
            this.timeout = timeout;
            Pair<byte[], Integer> paket = ((MeasDevice) listener).makeHeader(cmd);
            pending = paket.first;
            expectedLength = paket.second;
            lastCommand = cmd;
            lastReadTime = new Date().getTime();
            success = device.write(cmd);
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            success = false;
        }
        lock.unlock();
        return success;
    }

    /**
     * Returns false without a listener or device. appendTail adds bytes 2 and 3 of the command to
     * each reply; startPrefix is the marker awaited before reset packets.
     */
    public boolean open(UsbBulkDevice device, byte[] startPrefix, boolean appendTail) {
        try {
            if (listener != null && device != null) {
                this.appendTail = appendTail;
                this.close();
                this.device = device;
                buffer = new ByteQueue();
                sendQueue = new PacketQueue();
                this.prefix = startPrefix;
                running = true;
                readThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The loop ends once close clears running or nulls the buffer.
                            while (running && buffer != null) {
                                UsbBulkDevice current = SerialDataProcessor.this.device;
                                if (current == null) {
                                    return;
                                }
                                byte[] data = new byte[1024];
                                // Waits up to 50 ms for at most 1024 bytes; -1 means nothing was
                                // read.
                                int read = current.connection.bulkTransfer(current.bulkInEndpoint, data, data.length, 50);
                                int firstPacketType = 0;

                                if (read != -1) {
                                    byte[] truncatedData = Arrays.copyOf(data, read);
                                    ByteQueue queue = buffer;
                                    queue.lock.lock();
                                    for (byte b : truncatedData) {
                                        queue.bytes.add(b);
                                    }
                                    queue.lock.unlock();
                                }
                                //handle timeout and pause
                                lock.lock();
                                if (buffer.bytes.size() > 0) {
                                    if (state == 1) {
                                        // In state 1 the prefix is searched with no payload; once
                                        // it is found, sending resumes in state 2 and both pause
                                        // timers restart.
                                        if (buffer.readFrame(prefix, 0).length > 0) {
                                            state = 2;// start prefix received
                                            lastReadTime = new Date().getTime();
                                            lastChangeTime = new Date().getTime();
                                        }
                                    } else if (pending != null) {
                                        byte[] respData;
                                        // A frame is the pending header plus expectedLength bytes,
                                        // and bytes before the header are dropped; a 2-byte header
                                        // with expectedLength 6 needs at least 8 buffered bytes.
                                        if ((respData = buffer.readFrame(pending, expectedLength)).length > 0) {
                                            long startHandle = new Date().getTime();
                                            byte[] handled = null;
                                            if (SerialDataProcessor.this.appendTail) {
                                                // header, response and bytes 2 and 3 of the last command
                                                byte[] handled0 = new byte[pending.length + respData.length + 2];
                                                System.arraycopy(pending, 0, handled0, 0, pending.length);
                                                System.arraycopy(respData, 0, handled0, pending.length, respData.length);
                                                handled0[handled0.length - 2] = lastCommand[2];
                                                handled0[handled0.length - 1] = lastCommand[3];
                                                handled = handled0;
                                            } else {
                                                byte[] handled1 = new byte[pending.length + respData.length];
                                                System.arraycopy(pending, 0, handled1, 0, pending.length);
                                                System.arraycopy(respData, 0, handled1, pending.length, respData.length);
                                                handled = handled1;
                                            }
                                            // Clears the outstanding command before the callback,
                                            // so a later pass may send the next queued packet.
                                            reset();
                                            ((MeasDevice) listener).handleResponse(handled);
                                            // Pads handling to 10 ms: if handleResponse took 3 ms
                                            // the thread sleeps 7 ms more, and past 10 ms it does
                                            // not sleep.
                                            int actualTimeout = (int) (10 - (new Date().getTime() - startHandle));
                                            if (actualTimeout > 0) {
                                                Thread.sleep(actualTimeout);
                                            }
                                        }
                                    }
                                }
                                // After timeout ms with no frame the command is resent once; a
                                // failed resend or a second timeout clears the command and reports
                                // null to the listener.
                                if (lastCommand != null && (new Date().getTime()) - lastReadTime > timeout) {
                                    if (!retried) {
                                        pending = null;
                                        retried = true;
                                        if (!retry(lastCommand, timeout)) {
                                            reset();
                                            ((MeasDevice) listener).handleResponse(null);
                                        }
                                    } else {
                                        reset();
                                        ((MeasDevice) listener).handleResponse(null);
                                    }
                                } else if (lastCommand == null && (state == 0 || state == 2) && sendQueue.packets.size() > 0) {
                                    // In state 2 sending goes on until 100 ms pass since the last
                                    // write or prefix, or 1000 ms since the prefix; then the state
                                    // returns to 0.
                                    if (state == 2) {
                                        long curDate = new Date().getTime();
                                        if (curDate - lastReadTime > 100 || curDate - lastChangeTime > 1000) {
                                            state = 0;// back to idle once the timeouts have elapsed
                                        }
                                    }
                                    if (state == 0) {
                                        PacketQueue queue = sendQueue;
                                        if (queue.packets.size() != 0) {
                                            queue.lock.lock();
                                            PacketQueue.Packet first = queue.packets.peek();
                                            if (first != null) {
                                                firstPacketType = first.offset;
                                                queue.lock.unlock();
                                            }
                                        }
                                        // A packet with offset 1 switches to state 1, so it stays
                                        // queued until the start prefix arrives.
                                        if (firstPacketType == 1) {
                                            state = 1;// wait for the start prefix before sending further packets
                                        }
                                    }
                                    if (state == 2 || state == 0) {
                                        // takePacket gives the command bytes and the timeout that
                                        // retry installs.
                                        Pair<byte[], Integer> paket = sendQueue.takePacket();
                                        if (!retry(paket.first, paket.second)) {
                                            reset();
                                            ((MeasDevice) listener).handleResponse(null);
                                        }
                                    }

                                }
                                lock.unlock();
                                // The lock is released before sleeping so retry on other threads
                                // can take it.
                                Thread.sleep(5);
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the read thread after logging.
                            Logger.logDebugThrowable(e);
                        }
                    }
                });
                readThread.setName("CM_ProcessDataThread");
                // The device is opened before the read thread runs: open sets anew the endpoints
                // that the thread reads from.
                boolean opened = device.open(115200);
                readThread.start();
                return opened;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
            return false;
        }
    }

    /**
     * Clears the outstanding command, so the thread neither times out nor waits for a frame and
     * may send the next packet; state is kept.
     */
    public final void reset() {
        try {
            lastCommand = null;
            pending = null;
            retried = false;
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }
}
