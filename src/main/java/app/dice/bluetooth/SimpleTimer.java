package app.dice.bluetooth;

/**
 * Calls {@link TimeoutListener#onTimeout()} once after the timeout, unless interrupted first.
 */
public class SimpleTimer extends Thread {

	private final long timeout;
	private final TimeoutListener listener;

	public SimpleTimer(long timeout, TimeoutListener listener) {
		this.timeout = timeout;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			// An interrupt during the sleep cancels the timer, and onTimeout is never called.
			return;
		}
		listener.onTimeout();
	}
}
