/*
 * Holds a die's hardware version as two fixed ints and prints them dotted, e.g. 2 and 1 give
 * "2.1".
 */
package us.nortera.android.sdk.responsedata;

/**
 * Hardware version of a die: major.minor.
 */
public class HardwareVersion {

	private final int major;
	private final int minor;

	public HardwareVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
