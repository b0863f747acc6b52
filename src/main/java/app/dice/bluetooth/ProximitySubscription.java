package app.dice.bluetooth;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Message type 0x0209, u8 frequency: subscribes to proximity readouts with these settings. The die's
 * acceptance delivers nothing; a refusal reaches the proximity callback.
 */
public class ProximitySubscription extends DieResponse {

	public static final PacketFactory<ProximitySubscription> FACTORY = new PacketFactory<ProximitySubscription>() {
		@Override
		public ProximitySubscription create() {
			// Placeholder frequency. parse ignores the echo because an accepted subscription
			// delivers nothing.
			return new ProximitySubscription(0);
		}

		@Override
		public ProximitySubscription parse(Die die, byte[] payload) {
			return create();
		}
	};

	public ProximitySubscription(int freq) {
		// A single payload byte holding the low 8 bits of freq; no header is included.
		setData(new byte[] { (byte) freq });
	}

	@Override
	protected void deliver(Die die, Exception error) {
		if (error != null) {
			// Proximity refusals are reported under the capacitive data source.
			DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_CAPACITIVE, error);
		}
	}
}
