package app.usb.serial;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ByteQueue {
    public Queue<Byte> bytes = new LinkedList<Byte>();
    /**
     * Guards bytes for both the producer and readFrame.
     */
    public Lock lock = new ReentrantLock();

    // Drops bytes until the prefix is matched and returns the exceptedSize bytes after it;
    // returns an empty array when not enough data is queued.
    public byte[] readFrame(byte[] prefix, int exceptedSize) {
        byte[] res = new byte[0];
        if (prefix == null) return res;
        lock.lock();
        // Nothing is read until the prefix plus exceptedSize bytes are queued; for example, a
        // 2-byte prefix and size 3 need 5 bytes.
        while (bytes.size() >= prefix.length + exceptedSize) {
            boolean flag = true;
            for (int i = 0; i < prefix.length; i++) {
                // The Byte unboxes here, so values are compared, not references.
                if (bytes.peek() != prefix[i]) {
                    // A mismatch drops that byte along with any partial prefix already consumed,
                    // then matching starts again.
                    bytes.poll();
                    flag = false;
                    break;
                } else {
                    bytes.poll();
                }
            }
            if (!flag) {
                continue;
            }
            res = new byte[exceptedSize];

            for (int i = 0; i < exceptedSize; i++) {
                res[i] = bytes.poll();
            }
            break;
        }
        lock.unlock();
        return res;
    }
}
