package us.nortera.android.sdk;

/**
 * Told about the connections to dice.
 */
public interface DiceConnectionListener {

	/**
	 * The die is authenticated and its info (anim fps, counts, versions) has arrived.
	 */
	void onConnectionEstablished(Die die);

	/**
	 * Connecting to the die failed with e.
	 */
	void onConnectionFailed(Die die, Exception e);

	/**
	 * An established connection has ended.
	 */
	void onConnectionLost(Die die);
}
