package us.nortera.android.sdk;

/**
 * Told about events of a die's connection, through {@link ConnectionRegistry}.
 */
public interface DieEventListener {

	void onDieError(Die die, Exception exception);

	void onDieDisconnected(Die die);

	void onConnectionLost(Die die);
}
