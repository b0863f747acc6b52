/*
 * Reads a tap reply as three shorts, in the order TapData's constructor takes them, and hands that
 * data or an error to every response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.TapData;

/**
 * The tap readout, message type 0x0108 (layout in {@link Packet}).
 */
public class TapResponse extends DieResponse {

	public static final PacketFactory<TapResponse> FACTORY = new PacketFactory<TapResponse>() {
		@Override
		public TapResponse create() {
			return new TapResponse();
		}

		@Override
		public TapResponse parse(Die die, byte[] payload) {
			// The payload needs at least 6 bytes, or a getShort throws.
			ByteBuffer b = wrap(payload);
			TapResponse response = create();
			response.data = new TapData(b.getShort(), b.getShort(), b.getShort());
			return response;
		}
	};

	/**
	 * Stays null when the response came from create() alone, so listeners get null data with the
	 * error.
	 */
	private TapData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onTapReadout(die, data, error);
		}
	}
}
