/*
 * Turns a LED animation into bytes to send: a 4-byte id, one byte each for priority, repetitions
 * and block count, then the bytes of each block in array order.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

/**
 * A LED animation: its id, priority, number of repetitions and blocks.
 */
public class SensorFrame {

	private final int id;
	private final int priority;
	private final int repetitions;
	private final SensorBlock[] blocks;

	public SensorFrame(int id, int priority, int repetitions, SensorBlock[] blocks) {
		this.id = id;
		this.priority = priority;
		this.repetitions = repetitions;
		this.blocks = blocks;
	}

	/**
	 * The header is 7 bytes, the int id plus three single bytes. The buffer is sized to exactly
	 * that plus each block's size(), so a block that writes more than its size() overflows it.
	 */
	byte[] getBytes() {
		int size = 7;
		for (SensorBlock block : blocks) {
			size += block.size();
		}
		ByteBuffer buffer = Packet.allocate(size);
		buffer.putInt(id);
		// Each cast keeps only the low 8 bits, so a priority of 300 goes out as 44.
		buffer.put((byte) priority);
		buffer.put((byte) repetitions);
		buffer.put((byte) blocks.length);
		for (SensorBlock block : blocks) {
			block.put(buffer);
		}
		return buffer.array();
	}
}
