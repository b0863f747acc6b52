/*
 * Decodes the die info reply, copies its fields onto the Die, then settles the connection. A die
 * whose software major version is above the highest supported major is refused. Otherwise, an
 * authenticated die is reported connected. ChallengeResultResponse marks the die authenticated
 * before it requests this message.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.exception.UnsupportedSoftwareVersion;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * The die info, message type 0x0201 (layout in {@link Packet}). It fills the die's fields; an
 * authenticated die whose software is supported is then reported connected.
 */
public class DieInfoResponse extends DieResponse {

	public static final PacketFactory<DieInfoResponse> FACTORY = new PacketFactory<DieInfoResponse>() {
		@Override
		public DieInfoResponse create() {
			return new DieInfoResponse();
		}

		@Override
		public DieInfoResponse parse(Die die, byte[] payload) {
			// The fields are read in wire order and take 26 bytes; a shorter payload throws
			// BufferUnderflowException.
			ByteBuffer b = wrap(payload);
			DieInfoResponse response = create();
			response.animFps = b.get() & 0xFF;
			response.faceCount = b.get() & 0xFF;
			response.ledCount = b.get() & 0xFF;
			response.softwareVersion = new SoftwareVersion(b.get() & 0xFF, b.get() & 0xFF, b.getShort() & 0xFFFF);
			response.hardwareVersion = new HardwareVersion(b.get() & 0xFF, b.get() & 0xFF);
			response.status = b.get() & 0xFF;
			// The int is masked into a long to keep the u32, so bytes FF FF FF FF give 4294967295
			// rather than -1.
			response.modelNumber = b.getInt() & 0xFFFFFFFFL;
			response.uid = new int[] { b.getInt(), b.getInt(), b.getInt() };
			return response;
		}
	};

	private int animFps;
	private int faceCount;
	private int ledCount;
	private SoftwareVersion softwareVersion;
	private HardwareVersion hardwareVersion;
	private int status;
	private long modelNumber;
	private int[] uid;

	@SuppressWarnings("deprecation")
	@Override
	protected void deliver(Die die, Exception error) {
		if (error != null) {
			ChallengeResultResponse.refuse(die, error);
			return;
		}
		// The fields are stored before the version check, so a refused die still carries the
		// values it sent.
		die.setAnimFps(animFps);
		die.setFaceCount(faceCount);
		die.setLedCount(ledCount);
		die.setSoftwareVersion(softwareVersion);
		die.setHardwareVersion(hardwareVersion);
		die.setStatus(status);
		die.setModelNumber(modelNumber);
		die.setUID(uid);
		// Only major versions are compared: with a highest supported major of 2, version 3.0 is
		// refused while 2.9 passes. A die not yet authenticated gets its fields but no connection
		// event.
		if (softwareVersion.getMajor() > DiceController.getMaxSupportedMajorSoftwareVersion().getMajor()) {
			ChallengeResultResponse.refuse(die, new UnsupportedSoftwareVersion(die, softwareVersion));
		} else if (DiceController.isDieAuthenticated(die)) {
			DieNotifier.notifyConnectionEstablished(die);
		}
	}
}
