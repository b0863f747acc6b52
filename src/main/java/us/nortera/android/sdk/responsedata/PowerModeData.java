/*
 * Wraps one power mode constant in a final field, stored as given.
 */
package us.nortera.android.sdk.responsedata;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * A power mode readout.
 */
public class PowerModeData {

	public final Constants.PowerMode mode;

	public PowerModeData(Constants.PowerMode mode) {
		this.mode = mode;
	}
}
