package app.dice.bluetooth;

/**
 * Subscribes to (or unsubscribes from) the readouts of a message type (payload type 0x03).
 */
public class SubscriptionCommand extends DieCommand {

	public SubscriptionCommand(int type, boolean subscribe) {
		// The body is one byte: 1 subscribes, 0 unsubscribes.
		super(0x03, type, new byte[] { (byte) (subscribe ? 1 : 0) });
	}
}
