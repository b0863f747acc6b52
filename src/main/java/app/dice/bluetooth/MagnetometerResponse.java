/*
 * Decodes a magnetometer readout into MagnetometerData and passes it, with any error, to every
 * registered response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.MagnetometerData;

/**
 * The magnetometer readout, message type 0x0102 (layout in {@link Packet}).
 */
public class MagnetometerResponse extends DieResponse {

	public static final PacketFactory<MagnetometerResponse> FACTORY = new PacketFactory<MagnetometerResponse>() {
		@Override
		public MagnetometerResponse create() {
			return new MagnetometerResponse();
		}

		@Override
		public MagnetometerResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			MagnetometerResponse response = create();
			// Arguments are evaluated left to right, matching the wire order: u8 filter type
			// masked to 0..255, then x, y and z as signed 16-bit little-endian values. A payload
			// under 7 bytes throws BufferUnderflowException.
			response.data = new MagnetometerData(b.get() & 0xFF, b.getShort(), b.getShort(), b.getShort());
			return response;
		}
	};

	private MagnetometerData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onMagnetometerReadout(die, data, error);
		}
	}
}
