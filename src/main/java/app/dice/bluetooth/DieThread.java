/*
 * A thread tied to one die, keeping the die and the thread name for subclasses.
 */
package app.dice.bluetooth;

import us.nortera.android.sdk.Die;

/**
 * A thread working for one die.
 */
public class DieThread extends Thread {

	protected Die die;
	protected String threadName;

	public DieThread(Die die, String threadName) {
		super(threadName);
		this.die = die;
		this.threadName = threadName;
	}

	/**
	 * Tag "Reader" and address A give "Reader[A] ", trailing space included.
	 */
	public static String createThreadName(String tag, Die die) {
		return tag + "[" + die.getAddress() + "] ";
	}
}
