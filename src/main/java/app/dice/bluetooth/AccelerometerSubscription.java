package app.dice.bluetooth;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Message type 0x0208, u8 frequency, u8 filter type: subscribes to accelerometer readouts with these settings. The die's
 * acceptance delivers nothing; a refusal reaches the accelerometer callback.
 */
public class AccelerometerSubscription extends DieResponse {

	public static final PacketFactory<AccelerometerSubscription> FACTORY = new PacketFactory<AccelerometerSubscription>() {
		@Override
		public AccelerometerSubscription create() {
			// Frequency and filter type here are placeholders. parse ignores the echoed payload
			// because an accepted subscription delivers nothing.
			return new AccelerometerSubscription(0, 0);
		}

		@Override
		public AccelerometerSubscription parse(Die die, byte[] payload) {
			return create();
		}
	};

	public AccelerometerSubscription(int freq, int type) {
		// data holds only the two payload bytes, with no payload type or message type in front.
		// Each value keeps its low 8 bits, so 300 Hz becomes 44.
		setData(new byte[] { (byte) freq, (byte) type });
	}

	@Override
	protected void deliver(Die die, Exception error) {
		// Acceptance is silent; only a refusal is reported, and it goes under the accelerometer
		// data source.
		if (error != null) {
			DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, error);
		}
	}
}
