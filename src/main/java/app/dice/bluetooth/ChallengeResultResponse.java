package app.dice.bluetooth;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * The result of the challenge, message type 0x0303, u8 status: STATUS_OK marks the die
 * authenticated and asks for its info; anything else refuses the die.
 */
public class ChallengeResultResponse extends DieResponse {

	public static final PacketFactory<ChallengeResultResponse> FACTORY = new PacketFactory<ChallengeResultResponse>() {
		@Override
		public ChallengeResultResponse create() {
			return new ChallengeResultResponse();
		}

		@Override
		public ChallengeResultResponse parse(Die die, byte[] payload) {
			ChallengeResultResponse response = create();
			// Status is only set here; a response built by create() alone keeps -1.
			response.status = payload[0] & 0xFF;
			return response;
		}
	};

	/**
	 * -1 is no u8 value, so a response that was never parsed can never match STATUS_OK.
	 */
	private int status = -1;

	@SuppressWarnings("deprecation")
	@Override
	protected void deliver(Die die, Exception error) {
		if (error == null && status == Constants.Status.STATUS_OK.index()) {
			// The die must be marked authenticated before its info is requested. DieInfoResponse
			// reports the connection only for an authenticated die.
			DiceController.markDieAsAuthenticated(die);
			// Requests the die info (0x0201) as a payload-less command, payload type 0x01.
			DiceController.sendPacket(new DieCommand(0x0201), die);
		} else {
			refuse(die, error != null ? error : new AuthenticationException("Die " + die.getAddress()
					+ " refused the authentication answer (status " + status + ")"));
		}
	}

	/**
	 * Ends the connection to a die that failed authentication and tells the listeners.
	 */
	@SuppressWarnings("deprecation")
	static void refuse(Die die, Exception error) {
		// Listeners are told only after the connection is aborted and the die cleaned up.
		DiceController.abortConnection(die);
		DiceController.cleanupDie(die);
		DieNotifier.notifyError(die, error);
	}
}
