package com.valnezo.troika;

import com.valnezo.troika.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN host start, not a test: Robolectric launches MainActivity as Android would (create,
 * start, resume), then, since the host makes no GL surface, this run plays the GL thread: the
 * renderer's surface is created and changed and one frame is drawn with the engine stand-in's
 * GL10. It prints every call that reached the engine stand-in.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		NativeEngine.clear();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GL10 gl = NativeEngine.gl();
		activity.mRenderer.onSurfaceCreated(gl, null);
		activity.mRenderer.onSurfaceChanged(gl, activity.mView.getWidth(), activity.mView.getHeight());
		activity.mRenderer.onDrawFrame(gl);
		for (NativeEngine.Call call : NativeEngine.calls()) {
			System.out.println("engine <- " + call);
		}
	}
}
