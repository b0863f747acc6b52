/*
 * Reads the die's 32-bit challenge and answers it, or refuses the die when an error came with the
 * challenge.
 */
package app.dice.bluetooth;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;

/**
 * The die's challenge, message type 0x0301, u32 challenge: answered with the developer key.
 */
public class ChallengeResponse extends DieResponse {

	public static final PacketFactory<ChallengeResponse> FACTORY = new PacketFactory<ChallengeResponse>() {
		@Override
		public ChallengeResponse create() {
			return new ChallengeResponse();
		}

		@Override
		public ChallengeResponse parse(Die die, byte[] payload) {
			ChallengeResponse response = create();
			// Four bytes are read little-endian as a signed int, so bytes 01 00 00 00 give 1.
			response.challenge = wrap(payload).getInt();
			return response;
		}
	};

	private int challenge;

	@SuppressWarnings("deprecation")
	@Override
	protected void deliver(Die die, Exception error) {
		if (error != null) {
			// On error no answer is sent. refuse aborts the connection, cleans up the die and
			// notifies the listeners.
			ChallengeResultResponse.refuse(die, error);
		} else {
			DiceController.sendPacket(DiceController.createAuthResponse(challenge), die);
		}
	}
}
