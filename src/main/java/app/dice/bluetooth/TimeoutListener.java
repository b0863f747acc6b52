package app.dice.bluetooth;

/**
 * Told when a {@link SimpleTimer} runs out, or on each tick of a {@link TickThread}.
 */
public interface TimeoutListener {

	/**
	 * Both callbacks do nothing by default, so a listener implements only the one its thread
	 * calls.
	 */
	default void onTimeout() {
	}

	default void onAuthTick() {
	}
}
