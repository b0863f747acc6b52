package app.dice.bluetooth;

/**
 * Storage operation 0x03: asks for the record descriptions from a handle on; u8 handle.
 */
public class RecordDescription extends Packet {

	public RecordDescription(int handle) {
		// Holds the handle alone, cut to 8 bits; the operation byte is not part of it.
		setData(new byte[] { (byte) handle });
	}
}
