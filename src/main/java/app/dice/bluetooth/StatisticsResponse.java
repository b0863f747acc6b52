/*
 * Reads a statistics reply as two ints, in the order StatisticsData's constructor takes them, and
 * hands the result or an error to every response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.responsedata.StatisticsData;

/**
 * The statistics readout, message type 0x010B (layout in {@link Packet}).
 */
public class StatisticsResponse extends DieResponse {

	public static final PacketFactory<StatisticsResponse> FACTORY = new PacketFactory<StatisticsResponse>() {
		@Override
		public StatisticsResponse create() {
			return new StatisticsResponse();
		}

		@Override
		public StatisticsResponse parse(Die die, byte[] payload) {
			// The payload must hold at least 8 bytes, or the second getInt throws.
			ByteBuffer b = wrap(payload);
			StatisticsResponse response = create();
			response.data = new StatisticsData(b.getInt(), b.getInt());
			return response;
		}
	};

	/**
	 * Stays null in a response made by create() alone, such as the one StatusDecoder builds for a
	 * failed status, so listeners then get null data with the error.
	 */
	private StatisticsData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onStatisticsReadout(die, data, error);
		}
	}
}
