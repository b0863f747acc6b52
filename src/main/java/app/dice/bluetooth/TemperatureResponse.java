/*
 * Reads a temperature reply as one signed short in hundredths of a degree, scales it, and hands
 * the reading or an error to every response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.TemperatureData;

/**
 * The temperature readout, message type 0x0104 (layout in {@link Packet}).
 */
public class TemperatureResponse extends DieResponse {

	public static final PacketFactory<TemperatureResponse> FACTORY = new PacketFactory<TemperatureResponse>() {
		@Override
		public TemperatureResponse create() {
			return new TemperatureResponse();
		}

		@Override
		public TemperatureResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			TemperatureResponse response = create();
			// The short is signed and divided by 100, so 2345 becomes 23.45 and -500 becomes -5.0.
			// The range is -327.68 to 327.67.
			response.data = new TemperatureData(b.getShort() / 100f);
			return response;
		}
	};

	/**
	 * Stays null for a response built by create() alone, so listeners get null data with the
	 * error.
	 */
	private TemperatureData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onTemperatureReadout(die, data, error);
		}
	}
}
