/*
 * Holds a die's software version as three ints; only the major part has a getter.
 */
package us.nortera.android.sdk.responsedata;

/**
 * Software version of a die: major.minor.build.
 */
public class SoftwareVersion {

	private final int major;
	private final int minor;
	private final int build;

	public SoftwareVersion(int major, int minor, int build) {
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	public int getMajor() {
		return major;
	}

	@Override
	public String toString() {
		// All three parts are joined with dots, e.g. 1, 4 and 12 give "1.4.12".
		return major + "." + minor + "." + build;
	}
}
