/*
 * Decodes a die's accelerometer readout into AccelerometerData and passes it, with any error, to
 * every registered response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.AccelerometerData;

/**
 * The accelerometer readout, message type 0x0103 (layout in {@link Packet}).
 */
public class AccelerometerResponse extends DieResponse {

	public static final PacketFactory<AccelerometerResponse> FACTORY = new PacketFactory<AccelerometerResponse>() {
		@Override
		public AccelerometerResponse create() {
			return new AccelerometerResponse();
		}

		@Override
		public AccelerometerResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			AccelerometerResponse response = create();
			// Java evaluates arguments left to right, so the reads follow the wire order: u8
			// filter type masked to 0..255, then x, y and z as signed 16-bit little-endian values.
			// A payload under 7 bytes throws BufferUnderflowException.
			response.data = new AccelerometerData(b.get() & 0xFF, b.getShort(), b.getShort(), b.getShort());
			return response;
		}
	};

	private AccelerometerData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onAccelerometerReadout(die, data, error);
		}
	}
}
