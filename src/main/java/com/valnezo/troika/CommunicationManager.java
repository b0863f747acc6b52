package com.valnezo.troika;

import android.app.Activity;

/**
 * Holds the activity for communication calls; MainActivity.initStaticContexts sets it.
 */
public class CommunicationManager {
	/**
	 * Null until MainActivity.initStaticContexts has run.
	 */
	public static Activity mContext = null;
}
