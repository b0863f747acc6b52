/*
 * Decodes the battery readout into BatteryStateData and hands it, with any error, to each response
 * listener.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.BatteryStateData;

/**
 * The battery state readout, message type 0x0204 (layout in {@link Packet}).
 */
public class BatteryStateResponse extends DieResponse {

	public static final PacketFactory<BatteryStateResponse> FACTORY = new PacketFactory<BatteryStateResponse>() {
		@Override
		public BatteryStateResponse create() {
			return new BatteryStateResponse();
		}

		@Override
		public BatteryStateResponse parse(Die die, byte[] payload) {
			ByteBuffer b = wrap(payload);
			BatteryStateResponse response = create();
			// Arguments are read left to right, so the first byte is the state, mapped through
			// Constants.BatteryState.getType, and the second is the level in percent. Masking with
			// 0xFF keeps both unsigned, so byte 0xFF gives 255, not -1. A payload under 2 bytes
			// throws BufferUnderflowException.
			response.data = new BatteryStateData(Constants.BatteryState.getType(b.get() & 0xFF), b.get() & 0xFF);
			return response;
		}
	};

	private BatteryStateData data;

	@Override
	protected void deliver(Die die, Exception error) {
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			l.onBatteryStateReadout(die, data, error);
		}
	}
}
