/*
 * Keeps byte packets in a FIFO queue guarded by a shared lock; consumers take one packet at a time
 * as its data array and length.
 */
package device.usb;

import android.util.Pair;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Очередь пакетов
 */
public class PacketQueue {
	/**
	 * Пакет
	 */
	public class Packet {
		public byte[] data;
		public int offset;
		public int length;
		public Packet(byte[] data, int offset, int length)	{
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}

	public Queue<Packet> packets = new LinkedList<>();
	public Lock lock = new ReentrantLock();

	/**
	 * Получение пакета из очереди
	 * @return данные
	 */
	public Pair<byte[], Integer> takePacket() {
		// Empty queue gives an empty array and length 0; this check runs unlocked, so poll may
		// still find nothing, and the null case returns the same.
		if (packets.size() == 0) {
			return new Pair<byte[], Integer>(new byte[0], 0);
		}
		this.lock.lock();
		Packet packet = this.packets.poll();
		this.lock.unlock();
		if (packet == null) {
			return new Pair<byte[], Integer>(new byte[0], 0);
		}
		return new Pair<byte[], Integer>(packet.data, packet.length);
	}
}
