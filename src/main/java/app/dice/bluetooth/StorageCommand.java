package app.dice.bluetooth;

/**
 * A command carrying a payload (payload type 0x05).
 */
public class StorageCommand extends DieCommand {

	public StorageCommand(int type, Packet payload) {
		// The payload's backing array becomes the command body as it stands.
		super(0x05, type, payload.getBuffer().array());
	}
}
