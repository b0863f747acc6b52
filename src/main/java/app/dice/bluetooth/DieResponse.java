package app.dice.bluetooth;

import us.nortera.android.sdk.Die;

/**
 * A message received from a die. A bare DieResponse does nothing when handled.
 */
public class DieResponse extends Packet {

	/**
	 * Null unless setError was called; handle passes it on to deliver.
	 */
	private Exception error;

	void setError(Exception error) {
		this.error = error;
	}

	@Override
	public void handle(Die die) {
		deliver(die, error);
	}

	/**
	 * Delivers the reply, or the error the die answered with (the data is then null).
	 */
	protected void deliver(Die die, Exception error) {
	}
}
