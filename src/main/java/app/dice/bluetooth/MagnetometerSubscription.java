package app.dice.bluetooth;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Message type 0x0207, u8 frequency, u8 filter type: subscribes to magnetometer readouts with these settings. The die's
 * acceptance delivers nothing; a refusal reaches the magnetometer callback.
 */
public class MagnetometerSubscription extends DieResponse {

	public static final PacketFactory<MagnetometerSubscription> FACTORY = new PacketFactory<MagnetometerSubscription>() {
		@Override
		public MagnetometerSubscription create() {
			// Placeholder settings. parse ignores the echoed payload because acceptance delivers
			// nothing.
			return new MagnetometerSubscription(0, 0);
		}

		@Override
		public MagnetometerSubscription parse(Die die, byte[] payload) {
			return create();
		}
	};

	public MagnetometerSubscription(int freq, int type) {
		// Only the two payload bytes are stored, each cut to its low 8 bits, so 256 becomes 0.
		setData(new byte[] { (byte) freq, (byte) type });
	}

	@Override
	protected void deliver(Die die, Exception error) {
		// Only a refusal is reported, under the magnetometer data source.
		if (error != null) {
			DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, error);
		}
	}
}
