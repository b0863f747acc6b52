/*
 * Decodes the touch readout, a mask of the faces touched now, into TouchData for each response
 * listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.TouchData;

/**
 * The touch (capacitive) readout, message type 0x0105 (layout in {@link Packet}).
 */
public class CapacitiveResponse extends DieResponse {

	public static final PacketFactory<CapacitiveResponse> FACTORY = new PacketFactory<CapacitiveResponse>() {
		@Override
		public CapacitiveResponse create() {
			return new CapacitiveResponse();
		}

		@Override
		public CapacitiveResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			CapacitiveResponse response = create();
			// getShort is signed, so the 0xFFFF mask restores the u16: bytes FF FF read as -1 and
			// become 65535. A payload under 2 bytes throws BufferUnderflowException.
			response.data = new TouchData(b.getShort() & 0xFFFF);
			return response;
		}
	};

	private TouchData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onTouchReadout(die, data, error);
		}
	}
}
