/*
 * Turns the proximity readout into ProximityData and reports it to each response listener; the
 * readout has one byte per face, up to the end of the frame.
 */
package app.dice.bluetooth;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.ProximityData;

/**
 * The proximity (raw capacitive) readout, message type 0x0106 (layout in {@link Packet}).
 */
public class CapacitiveRawResponse extends DieResponse {

	public static final PacketFactory<CapacitiveRawResponse> FACTORY = new PacketFactory<CapacitiveRawResponse>() {
		@Override
		public CapacitiveRawResponse create() {
			return new CapacitiveRawResponse();
		}

		@Override
		public CapacitiveRawResponse parse(Die die, byte[] payload) {
			// The array takes the payload's length, so any number of faces decodes, and an empty
			// payload gives an empty array rather than an exception. Each byte is masked to
			// 0..255, so 0xF0 becomes 240.
			int[] values = new int[payload.length];
			for (int i = 0; i < payload.length; i++) {
				values[i] = payload[i] & 0xFF;
			}
			CapacitiveRawResponse response = create();
			response.data = new ProximityData(values);
			return response;
		}
	};

	private ProximityData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onProximityReadout(die, data, error);
		}
	}
}
