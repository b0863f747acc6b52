/*
 * Decodes the orientation readout into OrientationData of yaw, pitch and roll and passes it, with
 * any error, to each response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.OrientationData;

/**
 * The orientation readout, message type 0x0107 (layout in {@link Packet}).
 */
public class OrientationResponse extends DieResponse {

	public static final PacketFactory<OrientationResponse> FACTORY = new PacketFactory<OrientationResponse>() {
		@Override
		public OrientationResponse create() {
			return new OrientationResponse();
		}

		@Override
		public OrientationResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			OrientationResponse response = create();
			// The values stay signed degrees, read left to right as yaw, pitch and roll, so bytes
			// 5A FF give -166. A payload under 6 bytes throws BufferUnderflowException.
			response.data = new OrientationData(b.getShort(), b.getShort(), b.getShort());
			return response;
		}
	};

	private OrientationData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onOrientationReadout(die, data, error);
		}
	}
}
