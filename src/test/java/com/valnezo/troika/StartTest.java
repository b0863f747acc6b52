/*
 * Checks what a full MainActivity start leaves behind: settings read from the project file (seen
 * through a log line), landscape and fullscreen window flags, four layers in the main container,
 * the activity stored as context in the shared managers, the app's external files folder, and the
 * first calls made to NativeEngine.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valnezo.troika.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void clearEngine() {
		// Cleared only before setup, so the calls made during start stay recorded for the last
		// assertion.
		NativeEngine.clear();
	}

	@Test
	public void startReadsSettingsBuildsLayoutAndTellsEngine() {
		// Storage is marked mounted before the activity is built so start-up can use external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// application.trproj was read: its smartphone orientation, not the no-file default
		boolean settingsRead = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RRR")) {
			// |= stays true once any "RRR" item matches, wherever it sits in the log.
			settingsRead |= item.msg.equals("DISPLAY ORIENTATION For smartphone: SCREEN_ORIENTATION_LANDSCAPE");
		}
		assertTrue(settingsRead);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// web view, video view, GL view, spinner, in drawing order
		RelativeLayout main = activity.mMainContainer;
		assertEquals(4, main.getChildCount());
		// Web, video and spinner views each sit inside their own RelativeLayout; only the
		// TroikaView is a direct child.
		assertTrue(((RelativeLayout) main.getChildAt(0)).getChildAt(0) instanceof WebView);
		assertTrue(((RelativeLayout) main.getChildAt(1)).getChildAt(0) instanceof VideoView);
		assertTrue(main.getChildAt(2) instanceof TroikaView);
		assertTrue(((RelativeLayout) main.getChildAt(3)).getChildAt(0) instanceof ProgressBar);

		assertSame(activity, Utils.mContext);
		assertSame(activity, DeviceManager.mContext);
		assertSame(activity, TexturesManager.mContext);
		assertSame(activity, SharingManager.mContext);
		assertSame(activity, CommunicationManager.mContext);
		// The package-named folder under external storage must exist after start.
		assertTrue(new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ activity.getPackageName() + "/files/").isDirectory());

		// The viewport covers the whole 320 by 470 screen from 0, 0, and the size is sent before
		// the orientation.
		assertEquals("[setViewportProperties(0, 0, 320, 470), setScreenSize(320, 470), orientationChanged(1)]",
				NativeEngine.calls().subList(0, 3).toString());
		assertNotNull(Utils.mView);
	}
}
