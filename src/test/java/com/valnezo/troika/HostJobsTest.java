/*
 * Builds MainActivity under Robolectric and checks, through the calls NativeEngine records, how
 * lifecycle, touch and key input, configuration changes, the renderer and startup reach native
 * code. Each test clears the record first, and again after setup where it builds an activity, so
 * the expected call lists hold only what the step under test caused. DeviceManager helpers are
 * checked against shadowed display and build values. The EGL config choosers run against a
 * table-backed EGL10 implementation defined here.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.valnezo.troika.engine.NativeEngine;
import com.valnezo.troika.render.ConfigChooser;
import com.valnezo.troika.render.MultisampleConfigChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/** Jobs 2-5 and 17: lifecycle, input, screen and orientation, rendering, Vuforia start. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

	@Before
	public void clearEngine() {
		// Calls left by an earlier test would otherwise show up in the exact string comparisons
		// below.
		NativeEngine.clear();
	}

	@Test
	public void lifecycleReachesNativeAndVuforia() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// await waits up to 5000 ms for the named call.
		assertNotNull(NativeEngine.await("resume", 5000));
		// Cleared between steps so each await sees only the pause or resume that follows.
		NativeEngine.clear();
		controller.pause();
		assertNotNull(NativeEngine.await("pause", 5000));
		NativeEngine.clear();
		controller.resume();
		assertNotNull(NativeEngine.await("resume", 5000));
		NativeEngine.clear();
		controller.pause();
		assertNotNull(NativeEngine.await("pause", 5000));
		NativeEngine.clear();
		controller.stop().destroy();
		// Stopping and destroying records exactly two calls: engine deinit, then QCAR deinit, in
		// that order.
		assertEquals("[deinit(), QCAR.deinit()]", NativeEngine.calls().toString());
	}

	@Test
	public void touchesAndKeysReachNative() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NativeEngine.clear();
		long t = SystemClock.uptimeMillis();
		MainActivity.mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		MainActivity.mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 11f, 21f, 0));
		MainActivity.mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 12f, 22f, 0));
		// Each event gives two inputData calls: first one with 0 at its position, then one with 1
		// for down, 0 for move or -1 for up.
		assertEquals("[inputData(0, 0, 10.0, 20.0), inputData(1, 0, 10.0, 20.0),"
				+ " inputData(0, 0, 11.0, 21.0), inputData(0, 0, 11.0, 21.0),"
				+ " inputData(0, 0, 12.0, 22.0), inputData(-1, 0, 12.0, 22.0)]", NativeEngine.calls().toString());
		NativeEngine.clear();
		MainActivity.mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		MainActivity.mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 13f, 23f, 0));
		// Cancel gives only a single -1 call, at the cancel's own position.
		assertEquals("[inputData(0, 0, 10.0, 20.0), inputData(1, 0, 10.0, 20.0), inputData(-1, 0, 13.0, 23.0)]",
				NativeEngine.calls().toString());

		NativeEngine.clear();
		// Back is recorded as key 27 and menu as 16; A records nothing.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_A }) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		// key down sends pointerUp (-1), key up pointerDown (1); other keys are dropped
		assertEquals("[inputKeyData(-1, 27), inputKeyData(1, 27), inputKeyData(-1, 16), inputKeyData(1, 16)]",
				NativeEngine.calls("inputKeyData").toString());
	}

	@Test
	public void rotationAndDeviceOrientation() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		NativeEngine.clear();
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange delivers the landscape config, and the activity reports the new 470
		// by 320 viewport and screen size, then orientationChanged(0).
		controller.configurationChange();
		assertEquals("[setViewportProperties(0, 0, 470, 320), setScreenSize(470, 320), orientationChanged(0)]",
				NativeEngine.calls().toString());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, DeviceManager.mScreenConfiguration.orientation);

		MainActivity activity = controller.get();
		// Setting "portrait" locks the requested orientation and updates mScreenConfiguration;
		// "auto" releases the lock.
		DeviceManager.setDeviceOrientation("portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(Configuration.ORIENTATION_PORTRAIT, DeviceManager.mScreenConfiguration.orientation);
		DeviceManager.setDeviceOrientation("auto");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		// The reported orientation follows the current config and the display rotation: landscape
		// here, "portrait_reversed" once rotation is 180.
		assertEquals("landscape", DeviceManager.getDeviceOrientation());
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		assertEquals("portrait_reversed", DeviceManager.getDeviceOrientation());

		// A normal-size screen is not a tablet, so 0.
		assertEquals(0, DeviceManager.isDeviceATablet());
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Acme X1");
		// The model alone is returned when it already starts with the manufacturer; otherwise the
		// manufacturer and a space are put before it.
		assertEquals("Acme X1", DeviceManager.getDeviceName());
		ShadowBuild.setModel("Racer");
		assertEquals("Acme Racer", DeviceManager.getDeviceName());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void tabletIsRecognised() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The xlarge screen qualifier makes the tablet check return 1.
		assertEquals(1, DeviceManager.isDeviceATablet());
	}

	@Test
	public void rendererInitialisesNativeOnceAndSteps() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NativeEngine.clear();
		// This GL10 records its calls, which is why glViewport appears in the call list.
		GL10 gl = NativeEngine.gl();
		activity.mRenderer.onSurfaceCreated(gl, null);
		// onSurfaceCreated hands both the GL and the activity to TexturesManager.
		assertSame(gl, TexturesManager.mGl);
		assertSame(activity, TexturesManager.mContext);
		NativeEngine.clear();
		activity.mRenderer.onSurfaceChanged(gl, 640, 360);
		activity.mRenderer.onSurfaceChanged(gl, 360, 640);
		activity.mRenderer.onDrawFrame(gl);
		// Only the first size change sets viewport, screen size and density and calls init; the
		// second only resets glViewport, so native init runs once. A frame then runs stepInternal
		// before step.
		assertEquals("[gl.glViewport(0, 0, 640, 360), setViewportProperties(0, 0, 640, 360),"
				+ " setScreenSize(640, 360), setScreenDensity(160), init(), gl.glViewport(0, 0, 360, 640),"
				+ " stepInternal(), step()]", NativeEngine.calls().toString());
	}

	/**
	 * Stand-in display offering the configs of a table (r, g, b, a, depth, stencil, samples); a
	 * plain class, as the host's EGL10 cannot load its native library.
	 */
	static class TableEgl implements EGL10 {
		/**
		 * Each config maps to seven ints in the order r, g, b, a, depth, stencil, samples;
		 * LinkedHashMap returns configs in insertion order.
		 */
		final Map<EGLConfig, int[]> table = new LinkedHashMap<EGLConfig, int[]>();
		public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] num) {
			// For specs longer than three entries the value at index 5 is taken as the minimum
			// sample count; shorter specs ask for none.
			int samples = spec.length > 3 ? spec[5] : 0, n = 0;
			for (Map.Entry<EGLConfig, int[]> e : table.entrySet()) {
				// out may be null for a count-only query; at most size configs are written, but n
				// counts every match.
				if (e.getValue()[6] >= samples) {
					if (out != null && n < size) out[n] = e.getKey();
					n++;
				}
			}
			// num[0] reports all matches, even those past size.
			num[0] = n;
			return true;
		}
		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attr, int[] v) {
			// The six attribute keys map to the first six table columns; any other attribute
			// leaves v unchanged, so samples cannot be read back.
			int[] keys = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE };
			for (int i = 0; i < keys.length; i++) if (keys[i] == attr) v[0] = table.get(c)[i];
			return true;
		}
		/**
		 * The remaining methods return false, null or 0 and record nothing.
		 */
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int w) { return null; }
		public EGLDisplay eglGetDisplay(Object o) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object o) { return false; }
	}

	@Test
	public void configChoosersPickMatchingConfig() {
		TableEgl egl = new TableEgl();
		egl.table.put(new EGLConfig() {}, new int[] { 8, 8, 8, 8, 24, 8, 0 });
		egl.table.put(new EGLConfig() {}, new int[] { 5, 6, 5, 0, 0, 0, 0 });
		EGLConfig plain = new EGLConfig() {};
		egl.table.put(plain, new int[] { 5, 6, 5, 0, 24, 8, 0 });
		// colours exact, depth and stencil at least as asked
		assertSame(plain, new ConfigChooser(5, 6, 5, 0, 16, 0).chooseConfig(egl, null));
		// No config has a depth of 32 or more, so no config is chosen.
		assertNull(new ConfigChooser(5, 6, 5, 0, 32, 0).chooseConfig(egl, null));
		// no multisample config: the plain one
		assertSame(plain, new MultisampleConfigChooser().chooseConfig(egl, null));
		EGLConfig multi = new EGLConfig() {};
		egl.table.put(multi, new int[] { 5, 6, 5, 0, 16, 0, 2 });
		// Once a config with 2 samples and matching colours exists, the multisample chooser
		// returns it instead of the plain one.
		assertSame(multi, new MultisampleConfigChooser().chooseConfig(egl, null));
	}

	@Test
	public void vuforiaRefusesEitherKey() {
		Robolectric.buildActivity(MainActivity.class).setup();
		NativeEngine.clear();
		// Each attempt records one setInitParameters call with 2 as its first argument and returns
		// -1.
		assertEquals(-1, NativeLibrary.internalQCARInitCall(""));
		assertEquals(-1, NativeLibrary.internalQCARInitCall("my-key"));
		assertEquals("[QCAR.setInitParameters(2, YOUR_VUFORIA_LICENSE_KEY), QCAR.setInitParameters(2, my-key)]",
				NativeEngine.calls().toString());
	}
}
