package app.dice.bluetooth;

/**
 * Storage operation 0x05: reads the value of a record; u8 handle.
 */
public class RecordValue extends Packet {

	public RecordValue(int handle) {
		// Holds the handle alone, cut to 8 bits, without the operation byte.
		setData(new byte[] { (byte) handle });
	}
}
