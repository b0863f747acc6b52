package us.nortera.android.sdk;

/**
 * Tells the app's {@link DiceConnectionListener}s about the transport's events.
 */
public class ConnectionNotifier {

	private ConnectionNotifier() {
	}

	/**
	 * Receiving from the die failed: an established connection is lost.
	 */
	public static void onReceiveFailed(Die die) {
		// Reported as a lost connection, not a failed one.
		DieNotifier.notifyConnectionLost(die);
	}
}
