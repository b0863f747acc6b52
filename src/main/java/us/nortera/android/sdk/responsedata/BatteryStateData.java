package us.nortera.android.sdk.responsedata;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * A battery readout: charger state and level in percent.
 */
public class BatteryStateData {

	public final Constants.BatteryState state;
	/**
	 * The level is stored as given; nothing here keeps it within 0 to 100.
	 */
	public final int level;

	public BatteryStateData(Constants.BatteryState state, int level) {
		this.state = state;
		this.level = level;
	}
}
