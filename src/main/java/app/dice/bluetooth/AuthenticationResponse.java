package app.dice.bluetooth;

import us.nortera.android.sdk.Die;

/**
 * The answer to a die's challenge: message type 0x0302, 8 bytes (payload type 0x05).
 */
public class AuthenticationResponse extends DieCommand {

	public static final PacketFactory<AuthenticationResponse> FACTORY = new PacketFactory<AuthenticationResponse>() {
		@Override
		public AuthenticationResponse create() {
			return new AuthenticationResponse();
		}

		@Override
		public AuthenticationResponse parse(Die die, byte[] payload) {
			AuthenticationResponse response = create();
			// At most 8 bytes are copied; a shorter payload leaves the remaining answer bytes
			// zero.
			for (int i = 0; i < payload.length && i < 8; i++) {
				response.setValue(i, payload[i]);
			}
			return response;
		}
	};

	public AuthenticationResponse() {
		super(0x05, 0x0302, new byte[8]);
	}

	/**
	 * Sets answer byte i (0 to 7) to the low 8 bits of value.
	 */
	public void setValue(int i, int value) {
		// Offset 3 skips the payload type and message type, so i = 7 writes data[10], the last
		// byte of the 11-byte frame. Any i above 7 throws.
		data[3 + i] = (byte) value;
	}
}
