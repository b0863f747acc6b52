package us.nortera.android.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * <p>Represents a single dice.</p>
 *
 * A die provides access to its properties.
 *
 */
public class Die {

	/**
	 * Every property below stays null until its setter runs, and null means "not known yet".
	 */
	private BluetoothSocket socket;
	private BluetoothDevice device;
	// InputStream received from BluetoothSocket.
	private InputStream inputStream;
	// OutputStream received from BluetoothSocket.
	private OutputStream outputStream;

	private Integer faceCount = null;
	private Integer ledCount = null;

	private SoftwareVersion softwareVersion = null;
	private HardwareVersion hardwareVersion = null;
	private Integer animFps = null;
	private Integer status = null;
	private Long modelNumber = null;

	// Universally Unique Identifier
	private String uid = null;

	// Active means:
	// - respond to connection
	// - partnered to this app
	private boolean active = false;

	// RSSI is Received Signal Strength Indicator.
	// Higher values mean stronger signal.
	private short rssi;

	/**
	 * Used by Die to store information about the protocol's pStorage fields.
	 */
	public final Map<Integer, PStorageRecordDescription> valueDescriptions =
			new HashMap<Integer, PStorageRecordDescription>();

	/**
	 * RSSI is fixed when the die is created and has no setter.
	 */
	@Deprecated
	Die(BluetoothDevice device, short rssi) {
		this.device = device;
		this.rssi = rssi;
	}

	public short getRSSI() {
		return rssi;
	}

	/**
	 * Active means: responds to connection and partnered to this app.
	 *
	 * @return whether the die is ready for dice interactions
	 */
	@Deprecated
	public boolean isActive() {
		return active;
	}

	@Deprecated
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * device must be non-null here, in toString and in equals.
	 */
	public String getAddress() {
		return device.getAddress();
	}

	/**
	 * @return the underlying Bluetooth device
	 */
	@Deprecated
	public BluetoothDevice getDevice() {
		return device;
	}

	@Deprecated
	public void setSocket(BluetoothSocket s) {
		// Prefetch streams.
		if (s != null) {
			try {
				// Get streams.
				inputStream = s.getInputStream();
				outputStream = s.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = s;
		}
	}

	/**
	 * @return the socket set for this die
	 */
	@Deprecated
	public BluetoothSocket getSocket() {
		return socket;
	}

	@Override
	public String toString() {
		return device.getAddress();
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the address only, so two Die objects for the same device with
		// different RSSI are equal and a set holds one per address.
		if (o instanceof Die && o != null) {
			Die otherDie = (Die) o;
			return getAddress().equals(otherDie.getAddress());
		}

		// non-die objects are never equal
		return false;
	}

	@Override
	public int hashCode() {
		return getAddress() != null ? getAddress().hashCode() : 0;
	}

	@Deprecated
	public void setDevice(BluetoothDevice dev) {
		device = dev;
	}

	@Deprecated
	public InputStream getInputStream() {
		return inputStream;
	}

	@Deprecated
	public OutputStream getOutputStream() {
		return outputStream;
	}

	public Integer getFaceCount() {
		return faceCount;
	}

	@Deprecated
	public void setFaceCount(Integer faceCount) {
		this.faceCount = faceCount;
	}

	public Integer getAnimFps() {
		return animFps;
	}

	@Deprecated
	public void setAnimFps(Integer animFps) {
		this.animFps = animFps;
	}

	public Integer getStatus() {
		return status;
	}

	@Deprecated
	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getUID() {
		return uid;
	}

	@Deprecated
	public void setUID(int[] uid) {
		// uid needs at least 3 entries. Each is printed as 8 lowercase hex digits, with negatives
		// in two's complement. For example, {1, 0xab, -1} gives "00000001-000000ab-ffffffff".
		this.uid = String.format("%08x-%08x-%08x", uid[0], uid[1], uid[2]);
	}

	public Integer getLedCount() {
		return ledCount;
	}

	@Deprecated
	public void setLedCount(Integer ledCount) {
		this.ledCount = ledCount;
	}

	public SoftwareVersion getSoftwareVersion() {
		return softwareVersion;
	}

	@Deprecated
	public void setSoftwareVersion(SoftwareVersion softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}

	@Deprecated
	public void setHardwareVersion(HardwareVersion hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public Long getModelNumber() {
		return modelNumber;
	}

	@Deprecated
	public void setModelNumber(Long modelNumber) {
		this.modelNumber = modelNumber;
	}
}
