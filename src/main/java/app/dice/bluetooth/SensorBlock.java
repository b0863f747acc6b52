package app.dice.bluetooth;

import java.nio.ByteBuffer;

/**
 * The steps a LED animation runs on the LEDs of a mask.
 */
public class SensorBlock {

	private final int ledMask;
	private final SensorSample[] samples;

	public SensorBlock(int ledMask, SensorSample[] samples) {
		this.ledMask = ledMask;
		this.samples = samples;
	}

	int size() {
		// 3 header bytes (u16 mask, u8 count) plus SIZE per step. put must write exactly this many
		// bytes.
		return 3 + samples.length * SensorSample.SIZE;
	}

	void put(ByteBuffer buffer) {
		buffer.putShort((short) ledMask);
		// The step count goes out as one byte.
		buffer.put((byte) samples.length);
		for (SensorSample sample : samples) {
			sample.put(buffer);
		}
	}
}
