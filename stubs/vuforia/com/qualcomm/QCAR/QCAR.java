package com.qualcomm.QCAR;

import android.app.Activity;

/**
 * STAND-IN for Vuforia's QCAR class, which no package registry serves here. It holds only the
 * members the game calls and does no AR work. init() is Vuforia's licence-key check: this
 * stand-in always refuses it with the error code -1, whatever key was given; no key passes.
 */
public class QCAR {
	public static final int GL_20 = 2;

	/**
	 * Ignores its arguments, unlike Vuforia, which keeps them for init().
	 */
	public static void setInitParameters(Activity activity, int flags, String licenseKey) {
	}

	/** Always -1: the licence key is refused. */
	public static int init() {
		return -1;
	}

	public static void deinit() {
	}
}
