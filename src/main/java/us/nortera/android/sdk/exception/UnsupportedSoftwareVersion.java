/*
 * Authentication failure for a die whose reported software version is not supported; it keeps that
 * version so callers can inspect it.
 */
package us.nortera.android.sdk.exception;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

public class UnsupportedSoftwareVersion extends AuthenticationException {

	private static final long serialVersionUID = 9084540496074885209L;
	private SoftwareVersion softwareVersion;

	public UnsupportedSoftwareVersion(Die die, SoftwareVersion sv) {
		// Both die and sv must be non-null, because both are dereferenced to build the message.
		super("Die " + die.getAddress() + "has unsupported software version: " + sv.toString());
		this.softwareVersion = sv;
	}

	public SoftwareVersion getSoftwareVersion() {
		return softwareVersion;
	}
}
