/*
 * Serves both directions of message 0x010A. Built from a SensorFrame, it carries an animation to
 * the die. Parsed from a reply, it reports the LED mask and the ended animation's id to each
 * listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.LedStateData;

/**
 * Message type 0x010A: sent, a LED animation; received, the LED state readout (layouts in
 * {@link Packet}).
 */
public class LedStateResponse extends DieResponse {

	public static final PacketFactory<LedStateResponse> FACTORY = new PacketFactory<LedStateResponse>() {
		@Override
		public LedStateResponse create() {
			return new LedStateResponse();
		}

		@Override
		public LedStateResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			LedStateResponse response = create();
			// Both values are masked to stay unsigned: the u16 mask as an int and the u32 id as a
			// long, so bytes FF FF FF FF give 4294967295. A payload under 6 bytes throws
			// BufferUnderflowException.
			response.state = new LedStateData(b.getShort() & 0xFFFF, b.getInt() & 0xFFFFFFFFL);
			return response;
		}
	};

	private LedStateData state;

	private LedStateResponse() {
	}

	public LedStateResponse(SensorFrame frame) {
		// The frame's bytes become this packet's data as they are.
		setData(frame.getBytes());
	}

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onLedStateReadout(die, state, error);
		}
	}
}
