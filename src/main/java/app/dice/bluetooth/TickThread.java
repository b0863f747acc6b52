package app.dice.bluetooth;

/**
 * After a first delay, calls {@link TimeoutListener#onAuthTick()} every period until interrupted.
 */
public class TickThread extends Thread {

	private final long delay;
	private final TimeoutListener listener;
	private final long period;

	public TickThread(long delay, TimeoutListener listener, long period) {
		this.delay = delay;
		this.listener = listener;
		this.period = period;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(delay);
			// The check stops an interrupt that lands while onAuthTick runs; one during a sleep
			// ends the loop through the catch.
			while (!isInterrupted()) {
				listener.onAuthTick();
				Thread.sleep(period);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
