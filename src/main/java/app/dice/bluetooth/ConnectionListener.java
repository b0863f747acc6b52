package app.dice.bluetooth;

import us.nortera.android.sdk.Die;

/**
 * Told the one outcome of a {@link DieConnector}.
 */
public interface ConnectionListener {

	/**
	 * Called once the connection is established; onConnectFailed is the alternative outcome.
	 */
	void onDieConnected(Die die);

	void onConnectFailed(Die die, Exception exception);
}
