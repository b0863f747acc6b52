/*
 * Decodes the power mode readout into PowerModeData and passes it, with any error, to each
 * response listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.PowerModeData;

/**
 * The power mode readout, message type 0x0203 (layout in {@link Packet}).
 */
public class PowerModeResponse extends DieResponse {

	public static final PacketFactory<PowerModeResponse> FACTORY = new PacketFactory<PowerModeResponse>() {
		@Override
		public PowerModeResponse create() {
			return new PowerModeResponse();
		}

		@Override
		public PowerModeResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			PowerModeResponse response = create();
			// The single byte is masked to 0..255 and mapped to a Constants.PowerMode through
			// getType. An empty payload throws BufferUnderflowException, which
			// DefaultPacketHandler catches and turns into a bare DieResponse.
			response.data = new PowerModeData(Constants.PowerMode.getType(b.get() & 0xFF));
			return response;
		}
	};

	private PowerModeData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onPowerModeReadout(die, data, error);
		}
	}
}
