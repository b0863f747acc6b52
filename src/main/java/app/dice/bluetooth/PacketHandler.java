package app.dice.bluetooth;

import us.nortera.android.sdk.Die;

/**
 * Payload decoder: turns a received frame (payload type first) into a packet.
 */
public interface PacketHandler<T extends Packet> {

	/**
	 * The frame is already unescaped: byte 0 is the payload type and bytes 1-2 the message type.
	 */
	T parsePacket(Die die, byte[] frame);
}
