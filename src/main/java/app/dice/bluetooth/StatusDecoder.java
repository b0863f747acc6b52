package app.dice.bluetooth;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Decoder of payload type 0x07: the status of a command. STATUS_OK is an acknowledgement and
 * gives a bare response; any other status gives an empty packet of the message type carrying a
 * DieCommunicationException, which it delivers where the reply would have gone.
 */
public class StatusDecoder extends DefaultPacketHandler {

	public static final StatusDecoder DECODER = new StatusDecoder();

	@Override
	public Packet parsePacket(Die die, byte[] frame) {
		// A frame too short to hold the status byte is treated as an acknowledgement too.
		if (frame.length < 4 || frame[3] == Constants.Status.STATUS_OK.index()) {
			return new DieResponse();
		}
		int type = messageType(frame);
		int status = frame[3] & 0xFF;
		// An empty packet of the failed message type, so the error reaches that type's listener
		// callback.
		Packet packet = DiceController.getMessageHandler(type).create();
		// Only a DieResponse can carry the error; any other packet is returned without it.
		if (packet instanceof DieResponse) {
			((DieResponse) packet).setError(new DieCommunicationException(String.format(
					"Die %s answered message 0x%04x with status %d", die.getAddress(), type, status), status));
		}
		return packet;
	}
}
