/*
 * Implements every response callback as a no-op, so an app can subclass it and override only the
 * replies it cares about. Any reply without an override is dropped without notice.
 */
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
 * A {@link DiceResponseListener} that ignores every reply; override the ones you need.
 */
public class DiceResponseAdapter implements DiceResponseListener {

	/**
	 * Every callback here gets either data with a null error or a null payload with an error. An
	 * override must check error before it reads data.
	 */
	@Override
	public void onRollReadout(Die die, RollData data, Exception error) {
	}

	@Override
	public void onMagnetometerReadout(Die die, MagnetometerData data, Exception error) {
	}

	@Override
	public void onAccelerometerReadout(Die die, AccelerometerData data, Exception error) {
	}

	@Override
	public void onTemperatureReadout(Die die, TemperatureData data, Exception error) {
	}

	@Override
	public void onTouchReadout(Die die, TouchData data, Exception error) {
	}

	@Override
	public void onProximityReadout(Die die, ProximityData data, Exception error) {
	}

	@Override
	public void onOrientationReadout(Die die, OrientationData data, Exception error) {
	}

	@Override
	public void onTapReadout(Die die, TapData data, Exception error) {
	}

	@Override
	public void onFaceReadout(Die die, FaceData data, Exception error) {
	}

	/**
	 * An app using LED animations should override this, because animation errors arrive here and
	 * not on a separate callback.
	 */
	@Override
	public void onLedStateReadout(Die die, LedStateData data, Exception error) {
	}

	@Override
	public void onStatisticsReadout(Die die, StatisticsData data, Exception error) {
	}

	@Override
	public void onPowerModeReadout(Die die, PowerModeData data, Exception error) {
	}

	@Override
	public void onBatteryStateReadout(Die die, BatteryStateData data, Exception error) {
	}

	/**
	 * On error, mode is null and not a default mode.
	 */
	@Override
	public void onModeChanged(Die die, Constants.DieMode mode, Exception error) {
	}

	@Override
	public void onSleepResponse(Die die, Exception error) {
	}

	/**
	 * Called with null once every description of an initialisation has arrived. It is called with
	 * an exception when the die rejects the description request.
	 */
	@Override
	public void onPStorageInitialized(Die die, Exception error) {
	}

	/**
	 * Unlike the other storage callbacks, this one is called on success too, with a null error.
	 */
	@Override
	public void onPStorageReset(Die die, Exception error) {
	}

	/**
	 * This is called both for values read and for failed reads and writes, which arrive as
	 * PStorageReadException and PStorageWriteException with data null.
	 */
	@Override
	public void onPStorageValueReadout(Die die, PStorageValueData data, Exception error) {
	}
}
