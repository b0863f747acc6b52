/*
 * Records every call that reaches the shadowed classes' native methods into one synchronized list,
 * in arrival order, and answers none of them. Readers take copies through calls(), filter by name,
 * or block in await, which the notifyAll in record wakes.
 */
package com.valnezo.troika.engine;

import com.qualcomm.QCAR.QCAR;
import com.valnezo.troika.DicePlusManager;
import com.valnezo.troika.FileDownloadManager;
import com.valnezo.troika.FilesManager;
import com.valnezo.troika.LocationManagerAndroid;
import com.valnezo.troika.NativeLibrary;
import com.valnezo.troika.SensorManagerAndroid;
import com.valnezo.troika.Utils;
import com.valnezo.troika.render.TroikaRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import us.nortera.android.sdk.Die;

/**
 * STAND-IN for the native Troika engine (libtroikaproject and the other native libraries), which
 * is not rebuilt here. Its Robolectric shadows, listed in robolectric.properties, replace the
 * static blocks that load the libraries and receive every native method of the project's classes
 * (and Vuforia's calls). Each call is recorded with its arguments, in order, for a run to read;
 * the stand-in answers nothing it cannot know and never calls back on its own. gl() gives a GL10
 * that records its calls the same way, for a run that drives the renderer itself.
 */
public class NativeEngine {

	/** One call that reached the engine. */
	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				sb.append(i > 0 ? ", " : "").append(text(args[i]));
			}
			return sb.append(')').toString();
		}

		private static String text(Object arg) {
			if (arg == null || !arg.getClass().isArray()) {
				return String.valueOf(arg);
			}
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(arg); i++) {
				sb.append(i > 0 ? ", " : "").append(Array.get(arg, i));
			}
			return sb.append(']').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	public static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
		NativeEngine.class.notifyAll();
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	public static synchronized void clear() {
		calls.clear();
	}

	/** Calls with this name, in order. */
	public static synchronized List<Call> calls(String name) {
		List<Call> named = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				named.add(call);
			}
		}
		return named;
	}

	/** Waits up to timeoutMs for a call with this name, for calls made on other threads. */
	public static synchronized Call await(String name, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		List<Call> named;
		while ((named = calls(name)).isEmpty() && System.currentTimeMillis() < end) {
			NativeEngine.class.wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return named.isEmpty() ? null : named.get(0);
	}

	/** A GL10 that records each call as "gl.<method>" and returns empty values. */
	public static GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					record("gl." + method.getName(), args == null ? new Object[0] : args);
					Class<?> type = method.getReturnType();
					return type == String.class ? "" : type == boolean.class ? Boolean.FALSE
							: type.isPrimitive() && type != void.class ? 0 : null;
				});
	}

	@Implements(NativeLibrary.class)
	public static class ShadowNativeLibrary {
		@Implementation protected static void __staticInitializer__() {}
		@Implementation protected static void init() { record("init"); }
		@Implementation protected static void deinit() { record("deinit"); }
		@Implementation protected static void resume() { record("resume"); }
		@Implementation protected static void pause() { record("pause"); }
		@Implementation protected static void step() { record("step"); }
		@Implementation protected static void stepInternal() { record("stepInternal"); }
		@Implementation protected static void orientationChanged(int orientation) { record("orientationChanged", orientation); }
		@Implementation protected static void setScreenSize(int x, int y) { record("setScreenSize", x, y); }
		@Implementation protected static void setScreenDensity(int density) { record("setScreenDensity", density); }
		@Implementation protected static void setViewportProperties(int x, int y, int z, int w) { record("setViewportProperties", x, y, z, w); }
		@Implementation protected static void inputData(int action, int pId, float x, float y) { record("inputData", action, pId, x, y); }
		@Implementation protected static void inputKeyData(int action, int keyID) { record("inputKeyData", action, keyID); }
		@Implementation protected static void locationChanged() { record("locationChanged"); }
		@Implementation protected static void setLocation(double latitude, double longitude) { record("setLocation", latitude, longitude); }
		@Implementation protected static void setViewAndProjectionMatrices(float[] view, float[] projection) { record("setViewAndProjectionMatrices", view, projection); }
		@Implementation protected static void setReturnedFotoNameForJustTakenPhoto(String name) { record("setReturnedFotoNameForJustTakenPhoto", name); }
		@Implementation protected static void setReturnedTextureIdForJustTakenPhoto(int texId) { record("setReturnedTextureIdForJustTakenPhoto", texId); }
		@Implementation protected static void dispatchHttpResponse(long id, String data, long status) { record("dispatchHttpResponse", id, data, status); }
	}

	@Implements(TroikaRenderer.class)
	public static class ShadowTroikaRenderer {
		@Implementation protected void renderFrame() { record("renderFrame"); }
	}

	@Implements(FilesManager.class)
	public static class ShadowFilesManager {
		@Implementation protected static void setJavaReturnedBytes(byte[] bytes) { record("setJavaReturnedBytes", (Object) bytes); }
	}

	@Implements(FileDownloadManager.class)
	public static class ShadowFileDownloadManager {
		@Implementation protected static void setDownloadingProgress(int id, int progress) { record("setDownloadingProgress", id, progress); }
		@Implementation protected static void downloadCompleted(int id) { record("downloadCompleted", id); }
		@Implementation protected static void downloadFailed(int id) { record("downloadFailed", id); }
	}

	@Implements(SensorManagerAndroid.class)
	public static class ShadowSensorManagerAndroid {
		@Implementation protected static void injectAndroidRotationMatrix(float[] m) { record("injectAndroidRotationMatrix", (Object) m.clone()); }
		@Implementation protected static void injectAndroidRawAccelometerValues(float[] d) { record("injectAndroidRawAccelometerValues", (Object) d.clone()); }
		@Implementation protected static void injectAndroidRawMagneticFieldValues(float[] d) { record("injectAndroidRawMagneticFieldValues", (Object) d.clone()); }
	}

	@Implements(LocationManagerAndroid.class)
	public static class ShadowLocationManagerAndroid {
		@Implementation protected static void injectLocationChange(double latitude, double longitude) { record("injectLocationChange", latitude, longitude); }
		@Implementation protected static void injectStatusChange(int status) { record("injectStatusChange", status); }
	}

	@Implements(Utils.class)
	public static class ShadowUtils {
		@Implementation protected static void injectSelectionBoxValue(String value) { record("injectSelectionBoxValue", value); }
	}

	@Implements(DicePlusManager.class)
	public static class ShadowDicePlusManager {
		@Implementation protected static void onDiceConnected(Die die) { record("onDiceConnected", die); }
		@Implementation protected static void onDiceConnectionLost(Die die) { record("onDiceConnectionLost", die); }
		@Implementation protected static void onDiceError(String error) { record("onDiceError", error); }
		@Implementation protected static void onDiceOrientationReadout(Die die, float yaw, float pitch, float roll) { record("onDiceOrientationReadout", die, yaw, pitch, roll); }
		@Implementation protected static void onDiceTapped(Die die, int tapId) { record("onDiceTapped", die, tapId); }
		@Implementation protected static void onDiceScanningFinished() { record("onDiceScanningFinished"); }
	}

	/** Vuforia's native library: its calls are recorded too; init keeps the stand-in's refusal. */
	@Implements(QCAR.class)
	public static class ShadowQCAR {
		@Implementation protected static void setInitParameters(android.app.Activity activity, int flags, String key) { record("QCAR.setInitParameters", flags, key); }
		@Implementation protected static void deinit() { record("QCAR.deinit"); }
	}
}
