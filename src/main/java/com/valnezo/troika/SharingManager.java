package com.valnezo.troika;

import android.app.Activity;

/**
 * Holds the activity for sharing calls; MainActivity.initStaticContexts sets it.
 */
public class SharingManager {
	/**
	 * Null until MainActivity.initStaticContexts has run.
	 */
	public static Activity mContext = null;
}
