package app.dice.bluetooth;

import us.nortera.android.sdk.Die;

/**
 * Message handler: builds the packet of one message type.
 */
public interface PacketFactory<T extends Packet> {

	/**
	 * @return an empty packet of this message type
	 */
	T create();

	/**
	 * @param payload the bytes after the message type
	 */
	T parse(Die die, byte[] payload);
}
