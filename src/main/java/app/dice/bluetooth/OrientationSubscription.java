package app.dice.bluetooth;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Message type 0x020A, u8 frequency: subscribes to orientation readouts with these settings. The die's
 * acceptance delivers nothing; a refusal reaches the orientation callback.
 */
public class OrientationSubscription extends DieResponse {

	public static final PacketFactory<OrientationSubscription> FACTORY = new PacketFactory<OrientationSubscription>() {
		@Override
		public OrientationSubscription create() {
			// Placeholder frequency. parse ignores the echo because an accepted subscription
			// delivers nothing.
			return new OrientationSubscription(0);
		}

		@Override
		public OrientationSubscription parse(Die die, byte[] payload) {
			return create();
		}
	};

	public OrientationSubscription(int freq) {
		// A single payload byte holding the low 8 bits of freq; no header is included.
		setData(new byte[] { (byte) freq });
	}

	@Override
	protected void deliver(Die die, Exception error) {
		// Only a refusal is reported, under the orientation data source.
		if (error != null) {
			DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_ORIENTATION, error);
		}
	}
}
