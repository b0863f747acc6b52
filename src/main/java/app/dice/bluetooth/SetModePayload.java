/*
 * Carries a die mode both ways. Built with a mode, it is a one-byte payload to send. Parsed from a
 * reply, it reads the mode back. On delivery it tells every response listener either the mode or
 * the error.
 */
package app.dice.bluetooth;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Message type 0x0205, u8 mode (Constants.DieMode): sent, sets the die's mode; received, the mode
 * the die has set.
 */
public class SetModePayload extends DieResponse {

	public static final PacketFactory<SetModePayload> FACTORY = new PacketFactory<SetModePayload>() {
		@Override
		public SetModePayload create() {
			// With no payload to read, create() stores -1 as the mode.
			return new SetModePayload(-1);
		}

		@Override
		public SetModePayload parse(Die die, byte[] payload) {
			// The & 0xFF reads the byte unsigned, so a byte of 0xFF gives mode 255, not -1.
			return new SetModePayload(payload[0] & 0xFF);
		}
	};

	private final int mode;

	public SetModePayload(int mode) {
		this.mode = mode;
		setData(new byte[] { (byte) mode });
	}

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			// The mode is passed as null on error, so listeners must look at error before mode.
			l.onModeChanged(die, error == null ? Constants.DieMode.getMode(mode) : null, error);
		}
	}
}
