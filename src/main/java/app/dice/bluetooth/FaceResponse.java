/*
 * Decodes the face readout, the face on top, into FaceData and passes it, with any error, to each
 * response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.FaceData;

/**
 * The face readout, message type 0x0109 (layout in {@link Packet}).
 */
public class FaceResponse extends DieResponse {

	public static final PacketFactory<FaceResponse> FACTORY = new PacketFactory<FaceResponse>() {
		@Override
		public FaceResponse create() {
			return new FaceResponse();
		}

		@Override
		public FaceResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			FaceResponse response = create();
			// Masking keeps the u8 unsigned, so 0xFF gives 255. An empty payload throws
			// BufferUnderflowException.
			response.data = new FaceData(b.get() & 0xFF);
			return response;
		}
	};

	private FaceData data;

	@Override
	protected void deliver(Die die, Exception error) {
		// Every listener receives the same data and error, in the order getResponseListeners
		// returns them.
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onFaceReadout(die, data, error);
		}
	}
}
