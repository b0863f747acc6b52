package com.valnezo.troika;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL surface that the Troika renderer draws into. MainActivity sets its context factory,
 * config chooser and renderer; the context factory asks for an OpenGL ES 2.0 context.
 */
public class TroikaView extends GLSurfaceView {

	public TroikaView(Context context) {
		// GLSurfaceView takes its context factory and config chooser only before setRenderer, so
		// MainActivity sets them first.
		super(context);
	}
}
