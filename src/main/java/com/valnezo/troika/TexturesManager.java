package com.valnezo.troika;

import android.app.Activity;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the activity and the GL interface of the current surface; init runs each time the
 * renderer's surface is created, so both always belong to the live GL context.
 */
public class TexturesManager {
	public static Activity mContext = null;
	public static GL10 mGl = null;

	/**
	 * Overwrites both fields on each surface creation; the GL interface of an earlier context is
	 * dropped.
	 */
	public static void init(Activity context, GL10 gl) {
		mContext = context;
		mGl = gl;
	}
}
