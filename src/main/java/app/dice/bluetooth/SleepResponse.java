package app.dice.bluetooth;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;

/**
 * Message type 0x0202, without payload: sent, puts the die to sleep; received, the die's answer.
 */
public class SleepResponse extends DieResponse {

	public static final PacketFactory<SleepResponse> FACTORY = new PacketFactory<SleepResponse>() {
		@Override
		public SleepResponse create() {
			return new SleepResponse();
		}

		@Override
		public SleepResponse parse(Die die, byte[] payload) {
			// The payload is ignored; every sleep reply is the same bare packet.
			return create();
		}
	};

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			// The error is null when the die accepted the sleep.
			l.onSleepResponse(die, error);
		}
	}
}
