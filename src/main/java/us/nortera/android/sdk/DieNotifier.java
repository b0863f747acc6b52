package us.nortera.android.sdk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Holds the app's connection and response listeners and tells them about dice.
 */
public class DieNotifier {

	/**
	 * Copy-on-write sets let a listener add or remove listeners during a notification without a
	 * ConcurrentModificationException; each loop works on a snapshot.
	 */
	private static final Set<DiceConnectionListener> connectionListeners = new CopyOnWriteArraySet<DiceConnectionListener>();
	private static final Set<DiceResponseListener> responseListeners = new CopyOnWriteArraySet<DiceResponseListener>();
	// dice whose connection has been reported established and not yet lost
	private static final Set<Die> establishedDice = new CopyOnWriteArraySet<Die>();

	private DieNotifier() {
	}

	static void addListener(DiceConnectionListener listener) {
		connectionListeners.add(listener);
	}

	static void removeListener(DiceConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	static void addListener(DiceResponseListener listener) {
		responseListeners.add(listener);
	}

	static void removeListener(DiceResponseListener listener) {
		responseListeners.remove(listener);
	}

	/**
	 * @return the registered response listeners, for delivering replies
	 */
	public static Set<DiceResponseListener> getResponseListeners() {
		// Returns the live set itself, not a copy.
		return responseListeners;
	}

	/**
	 * The connection to the die failed, or the die was refused.
	 */
	public static void notifyError(Die die, Exception e) {
		// Failures leave establishedDice untouched, so a later loss of an established die is still
		// reported.
		for (DiceConnectionListener l : connectionListeners) {
			l.onConnectionFailed(die, e);
		}
	}

	public static void notifyConnectionEstablished(Die die) {
		// Recorded before the listeners run, so a loss reported from inside a listener is still
		// delivered.
		establishedDice.add(die);
		for (DiceConnectionListener l : connectionListeners) {
			l.onConnectionEstablished(die);
		}
	}

	/**
	 * Tells the listeners once per established connection; a die never established is not lost.
	 */
	public static void notifyConnectionLost(Die die) {
		if (establishedDice.remove(die)) {
			for (DiceConnectionListener l : connectionListeners) {
				l.onConnectionLost(die);
			}
		}
	}

	/**
	 * An error of a data source (a refused argument or status) reaches that source's callback.
	 */
	public static void notifySourceError(Die die, Constants.DataSource source, Exception e) {
		// Every error is delivered with null data, so listeners must check the exception before
		// reading the value.
		for (DiceResponseListener l : responseListeners) {
			switch (source) {
			case DATA_SOURCE_MAGNETOMETER:
				l.onMagnetometerReadout(die, null, e);
				break;
			case DATA_SOURCE_ACCELEROMETER:
				l.onAccelerometerReadout(die, null, e);
				break;
			case DATA_SOURCE_CAPACITIVE:
				l.onProximityReadout(die, null, e);
				break;
			case DATA_SOURCE_ORIENTATION:
				l.onOrientationReadout(die, null, e);
				break;
			// Other sources have no readout callback here, so their errors reach no listener.
			default:
				break;
			}
		}
	}

	/**
	 * Like notifySourceError, the next three report failures through the matching callback with
	 * null data: storage value, mode and LED state.
	 */
	public static void notifyMemoryError(Die die, Exception e) {
		for (DiceResponseListener l : responseListeners) {
			l.onPStorageValueReadout(die, null, e);
		}
	}

	public static void notifyModeError(Die die, Exception e) {
		for (DiceResponseListener l : responseListeners) {
			l.onModeChanged(die, null, e);
		}
	}

	public static void notifyAnimationError(Die die, Exception e) {
		for (DiceResponseListener l : responseListeners) {
			l.onLedStateReadout(die, null, e);
		}
	}
}
