package us.nortera.android.sdk;

import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.AccelerometerData;
import us.nortera.android.sdk.responsedata.BatteryStateData;
import us.nortera.android.sdk.responsedata.FaceData;
import us.nortera.android.sdk.responsedata.LedStateData;
import us.nortera.android.sdk.responsedata.MagnetometerData;
import us.nortera.android.sdk.responsedata.OrientationData;
import us.nortera.android.sdk.responsedata.PStorageValueData;
import us.nortera.android.sdk.responsedata.PowerModeData;
import us.nortera.android.sdk.responsedata.ProximityData;
import us.nortera.android.sdk.responsedata.RollData;
import us.nortera.android.sdk.responsedata.StatisticsData;
import us.nortera.android.sdk.responsedata.TapData;
import us.nortera.android.sdk.responsedata.TemperatureData;
import us.nortera.android.sdk.responsedata.TouchData;

/**
 * Receives the replies of dice, one callback per kind of reply. Each callback gets either the
 * data (error null) or an error (data null): an argument the SDK refused, or a status the die
 * answered with.
 */
public interface DiceResponseListener {

	void onRollReadout(Die die, RollData data, Exception error);

	void onMagnetometerReadout(Die die, MagnetometerData data, Exception error);

	void onAccelerometerReadout(Die die, AccelerometerData data, Exception error);

	/**
	 * Data holds the raw reading divided by 100.
	 */
	void onTemperatureReadout(Die die, TemperatureData data, Exception error);

	void onTouchReadout(Die die, TouchData data, Exception error);

	void onProximityReadout(Die die, ProximityData data, Exception error);

	void onOrientationReadout(Die die, OrientationData data, Exception error);

	void onTapReadout(Die die, TapData data, Exception error);

	void onFaceReadout(Die die, FaceData data, Exception error);

	/**
	 * LED state readouts; errors of LED animations arrive here too.
	 */
	void onLedStateReadout(Die die, LedStateData data, Exception error);

	void onStatisticsReadout(Die die, StatisticsData data, Exception error);

	void onPowerModeReadout(Die die, PowerModeData data, Exception error);

	void onBatteryStateReadout(Die die, BatteryStateData data, Exception error);

	/**
	 * Mode is null whenever error is set.
	 */
	void onModeChanged(Die die, Constants.DieMode mode, Exception error);

	/**
	 * No data: error is null when the die accepted.
	 */
	void onSleepResponse(Die die, Exception error);

	/**
	 * Every record description has arrived in {@link Die#valueDescriptions}.
	 */
	void onPStorageInitialized(Die die, Exception error);

	/**
	 * Called on success as well as on failure of a reset.
	 */
	void onPStorageReset(Die die, Exception error);

	/**
	 * A record's value, read or just written; errors of reads and writes arrive here too.
	 */
	void onPStorageValueReadout(Die die, PStorageValueData data, Exception error);
}
