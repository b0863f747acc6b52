/*
 * Decodes a roll readout, the face and the roll flags, into RollData for each response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.RollData;

/**
 * The roll readout, message type 0x0101 (layout in {@link Packet}).
 */
public class RollResponse extends DieResponse {

	public static final PacketFactory<RollResponse> FACTORY = new PacketFactory<RollResponse>() {
		@Override
		public RollResponse create() {
			return new RollResponse();
		}

		@Override
		public RollResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			RollResponse response = create();
			// Arguments are read left to right, so the first byte is the face and the second the
			// Constants.RollFlag flags, both masked to 0..255. A payload under 2 bytes throws
			// BufferUnderflowException.
			response.data = new RollData(b.get() & 0xFF, b.get() & 0xFF);
			return response;
		}
	};

	private RollData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onRollReadout(die, data, error);
		}
	}
}
