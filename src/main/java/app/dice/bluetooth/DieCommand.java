package app.dice.bluetooth;

import java.nio.ByteBuffer;

/**
 * A request without payload (payload type 0x01), see {@link Packet}.
 */
public class DieCommand extends Packet {

	public DieCommand(int type) {
		// Yields a 3-byte frame: payload type 0x01 plus the message type.
		this(0x01, type, new byte[0]);
	}

	protected DieCommand(int payloadType, int type, byte[] payload) {
		ByteBuffer buffer = allocate(3 + payload.length);
		buffer.put((byte) payloadType);
		// The low 16 bits are written little-endian, so 0x0201 goes out as 0x01 0x02.
		buffer.putShort((short) type);
		buffer.put(payload);
		setData(buffer.array());
	}
}
