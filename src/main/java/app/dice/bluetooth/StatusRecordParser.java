package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.protocol.payload.storage.record.Value;

/**
 * Storage operation 0x07: writes a value to a record; u8 handle, then the value's bytes.
 */
public class StatusRecordParser extends Packet {

	public StatusRecordParser(int handle, Value value) {
		byte[] bytes = value.getData().array();
		// One handle byte, then the value's bytes: a 4-byte value gives 5 bytes.
		ByteBuffer buffer = allocate(1 + bytes.length);
		buffer.put((byte) handle);
		buffer.put(bytes);
		setData(buffer.array());
	}
}
