package us.nortera.android.sdk;

/**
 * Hands the transport's events to the registered {@link DieEventListener}.
 */
public class ConnectionRegistry {

	private static DieEventListener listener;

	private ConnectionRegistry() {
	}

	static void register(DieEventListener l) {
		// A later call replaces the listener; null stops all events.
		listener = l;
	}

	/**
	 * Receiving from the die failed: the connection is lost.
	 */
	public static void onReceiveFailed(Die die) {
		// Read once, so a concurrent register cannot swap it between the check and the call.
		DieEventListener l = listener;
		if (l != null) {
			l.onConnectionLost(die);
		}
	}
}
