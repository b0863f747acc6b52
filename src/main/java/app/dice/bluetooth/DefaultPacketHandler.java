package app.dice.bluetooth;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceLogger;
import us.nortera.android.sdk.Die;

/**
 * Reads the message type of a frame and hands its payload to the message handler registered
 * for that type. Used for every payload type that has no decoder of its own.
 */
public class DefaultPacketHandler implements PacketHandler<Packet> {

	private static final String TAG = DefaultPacketHandler.class.getSimpleName();

	public static final DefaultPacketHandler DEFAULT = new DefaultPacketHandler();

	@Override
	public Packet parsePacket(Die die, byte[] frame) {
		// Fewer than 3 bytes hold no message type. The bare DieResponse returned does nothing when
		// handled.
		if (frame.length < 3) {
			DiceLogger.warning(TAG, "Frame too short for a message type from die " + die.getAddress());
			return new DieResponse();
		}
		try {
			// The payload handed on starts at byte 3 and may be empty.
			return DiceController.getMessageHandler(messageType(frame)).parse(die,
					Arrays.copyOfRange(frame, 3, frame.length));
		} catch (BufferUnderflowException e) {
			DiceLogger.warning(TAG, String.format("Payload too short for message 0x%04x from die %s",
					messageType(frame), die.getAddress()));
			return new DieResponse();
		}
	}

	static int messageType(byte[] frame) {
		// Little-endian, so bytes 0x01 0x02 give 0x0201.
		return (frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8);
	}
}
