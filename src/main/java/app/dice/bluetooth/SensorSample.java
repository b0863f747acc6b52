package app.dice.bluetooth;

import java.nio.ByteBuffer;

/**
 * One step of a LED animation: its kind, colour and duration in animation frames.
 */
public class SensorSample {

	/**
	 * Matches put: four single bytes for kind and colour, then frames as a 2-byte short.
	 */
	static final int SIZE = 6;

	private final int kind;
	private final int r;
	private final int g;
	private final int b;
	private final int frames;

	public SensorSample(int kind, int r, int g, int b, int frames) {
		this.kind = kind;
		this.r = r;
		this.g = g;
		this.b = b;
		this.frames = frames;
	}

	void put(ByteBuffer buffer) {
		buffer.put((byte) kind);
		buffer.put((byte) r);
		buffer.put((byte) g);
		buffer.put((byte) b);
		// Frames keeps only its low 16 bits.
		buffer.putShort((short) frames);
	}
}
