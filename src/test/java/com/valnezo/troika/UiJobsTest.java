/*
 * Covers the UI-facing helpers of Utils, KeyboardManager and ContactsManager on a started
 * MainActivity: alert and selection dialogs, the soft keyboard's EditText, the embedded web and
 * video views and loading spinner, intents that start other apps, and device facts such as date,
 * language, IP and network state. Results are read back through Robolectric shadows of dialogs,
 * views, the activity's started-intent queue and system services, and through NativeEngine's
 * recorded calls. start resets static state so each test begins with no keyboard EditText and no
 * recorded calls.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.valnezo.troika.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

/** Jobs 10-14: dialogs, soft keyboard, web/video views and spinner, hand-offs, device facts. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
	private MainActivity activity;

	@Before
	public void start() {
		NativeEngine.clear();
		// Reset before the activity starts, because the static field outlives earlier tests'
		// activities.
		KeyboardManager.mEditTextForSystemKeyboard = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drops calls made during start-up, so dialogsJob can expect a single call.
		NativeEngine.clear();
	}

	@Test
	public void dialogsJob() {
		Utils.showOkAlert("Lap record", "Fine");
		AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
		// The first argument is the shown message.
		assertEquals("Lap record", shadowOf(ok).getMessage());
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs main-looper work the click posted, after which the dialog is closed.
		ShadowLooper.idleMainLooper();
		assertFalse(ok.isShowing());

		Utils.showTextAlert("Name", "Bob", "OK", "Cancel");
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(text).getView()).setText("Alice");
		// The dialog's view is its EditText, whose text is replaced before confirming.
		text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(text.isShowing());
		// Confirming stores the edited text for getTextAlertText.
		assertEquals("Alice", Utils.getTextAlertText());
		Utils.clearAlertText();
		assertEquals("", Utils.getTextAlertText());
		// Preset so the cancel below shows the stored text is emptied, not left at its earlier
		// value.
		Utils.mAlertText = "old";
		Utils.showTextAlert("Name", "Bob", "OK", "Cancel");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", Utils.getTextAlertText());

		// Choices are split at ';' and the current value "green" is checked, at index 1.
		Utils.showSystemSelectionBox("red;green;blue", "green");
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, box.getListView().getCheckedItemPosition());
		shadowOf(box).clickOnItem(2);
		ShadowLooper.idleMainLooper();
		// Picking index 2 sends "blue" to the engine and closes the box; no other engine call is
		// recorded.
		assertEquals("[injectSelectionBoxValue(blue)]", NativeEngine.calls().toString());
		assertFalse(box.isShowing());
	}

	@Test
	public void softKeyboardJob() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals("", KeyboardManager.getSystemKeyboardText());
		KeyboardManager.showSystemKeyboard("ab", 10);
		EditText edit = KeyboardManager.mEditTextForSystemKeyboard;
		// The EditText is added to the main container.
		assertEquals(activity.mMainContainer, edit.getParent());
		assertTrue(edit.hasFocus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
		// A C key down and up appends at the end of the preset text: "ab" becomes "abc".
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C));
		assertEquals("abc", KeyboardManager.getSystemKeyboardText());
		KeyboardManager.hideSystemKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Hiding also sets the EditText to GONE, besides closing the soft input.
		assertEquals(View.GONE, edit.getVisibility());
	}

	@Test
	public void webVideoAndSpinnerJob() {
		// After the URL come width, height, left and top: 200, 100, 10, 20 land in the layout
		// params in that order.
		Utils.popupWebView("http://127.0.0.1/page", 200, 100, 10, 20);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) MainActivity.mWebViewLayout.getLayoutParams();
		assertEquals("200 100 10 20", p.width + " " + p.height + " " + p.leftMargin + " " + p.topMargin);
		assertEquals(View.VISIBLE, MainActivity.mWebViewLayout.getVisibility());
		assertEquals("http://127.0.0.1/page", shadowOf(MainActivity.mWebView).getLastLoadedUrl());
		Utils.setWebViewUrl("http://127.0.0.1/next");
		assertEquals("http://127.0.0.1/next", shadowOf(MainActivity.mWebView).getLastLoadedUrl());
		// Here the order is left, top, width, height: 5, 6, 70, 80 give width 70, height 80, left
		// 5, top 6.
		Utils.setWebViewPositionAndSize("", 5, 6, 70, 80);
		p = (RelativeLayout.LayoutParams) MainActivity.mWebViewLayout.getLayoutParams();
		assertEquals("70 80 5 6", p.width + " " + p.height + " " + p.leftMargin + " " + p.topMargin);
		// 0 makes the web view INVISIBLE and 1 makes it VISIBLE.
		Utils.setWebViewVisibility(0);
		assertEquals(View.INVISIBLE, MainActivity.mWebView.getVisibility());
		Utils.setWebViewVisibility(1);
		assertEquals(View.VISIBLE, MainActivity.mWebView.getVisibility());
		// Closing hides the layout holding the web view, as INVISIBLE rather than GONE.
		Utils.closeWebView();
		assertEquals(View.INVISIBLE, MainActivity.mWebViewLayout.getVisibility());

		Utils.popupVideoView("http://127.0.0.1/clip.mp4", 320, 240, 1, 2);
		ShadowVideoView video = shadowOf(MainActivity.mVideoView);
		assertEquals("http://127.0.0.1/clip.mp4", video.getVideoURIString());
		// Popping up also starts playback.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(320, MainActivity.mVideoViewLayout.getLayoutParams().width);
		Utils.setVideoViewUrl("http://127.0.0.1/two.mp4");
		Utils.startVideoView();
		// The same shadow shows the new URL, so the swap reuses MainActivity.mVideoView.
		assertEquals("http://127.0.0.1/two.mp4", video.getVideoURIString());
		Utils.setVideoViewPositionAndSize("", 3, 4, 50, 60);
		// Position arguments follow the web view's order: 3 and 4 are left and top.
		assertEquals(4, ((RelativeLayout.LayoutParams) MainActivity.mVideoViewLayout.getLayoutParams()).topMargin);
		Utils.setVideoViewVisibility(0);
		assertEquals(View.INVISIBLE, MainActivity.mVideoView.getVisibility());
		// Hiding pauses playback and showing again resumes it.
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		Utils.setVideoViewVisibility(1);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		Utils.closeVideoView();
		assertEquals(View.INVISIBLE, MainActivity.mVideoViewLayout.getVisibility());

		Utils.showLoadingSpinner("", 50, 50, 0, 0);
		assertEquals(View.VISIBLE, MainActivity.mLoadingSpinnerLayout.getVisibility());
		Utils.hideLoadingSpinner();
		// Unlike the web and video layouts, the spinner layout is hidden as GONE.
		assertEquals(View.GONE, MainActivity.mLoadingSpinnerLayout.getVisibility());
	}

	@Test
	public void handOffsStartOtherApps() {
		Utils.visitPage("http://127.0.0.1/shop");
		// getNextStartedActivity takes started intents in order, so each check must follow its own
		// call.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://127.0.0.1/shop", page.getDataString());

		Utils.playFullscreenVideo("http://127.0.0.1/v.mp4");
		Intent video = shadowOf(activity).getNextStartedActivity();
		// Data URI and MIME type video/mp4 are set together.
		assertEquals("http://127.0.0.1/v.mp4 video/mp4", video.getDataString() + " " + video.getType());

		Utils.addNewContact("Ann", "123", "a@b.c", "Main St");
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.intent.action.INSERT vnd.android.cursor.dir/contact", contact.getAction() + " " + contact.getType());
		assertEquals("Ann 123 a@b.c Main St", contact.getStringExtra("name") + " " + contact.getStringExtra("phone")
				+ " " + contact.getStringExtra("email") + " " + contact.getStringExtra("postal"));

		ContactsManager.addContact("Ann", "B", "Cole", "123", "a@b.c", "Main St", "1000", "Town", "Land", "http://x.y");
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, full.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, full.getData());
		assertEquals("Ann B Cole", full.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// Street, then postcode and city on one line, then country, joined with "\n".
		assertEquals("Main St\n1000 Town\nLand", full.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
		ArrayList<ContentValues> rows = full.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		// Data rows come as phone, website, e-mail at indices 0, 1, 2.
		assertEquals("123 http://x.y a@b.c", rows.get(0).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)
				+ " " + rows.get(1).getAsString(ContactsContract.Data.DATA1) + " " + rows.get(2).getAsString(ContactsContract.Data.DATA1));

		String photo = FilesManager.getInternalMemoryPath() + "shot.jpg";
		Utils.launchCameraForPhoto(photo, 0);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write to the given path as a file URI, and the path is kept in
		// mPicturePath.
		assertEquals(Uri.fromFile(new File(photo)), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(photo, Utils.mPicturePath);
	}

	@Test
	public void deviceFacts() throws Exception {
		// Fourteen digits starting with "20".
		assertTrue(Utils.getCurrentDate().matches("20\\d{12}"));
		Locale before = Locale.getDefault();
		// Upper-case "DE" comes back as "de", since Locale lower-cases the language; the finally
		// block restores the default for other tests.
		Locale.setDefault(new Locale("DE", "AT"));
		try {
			assertEquals("de", Utils.getSystemLanguage());
		} finally {
			Locale.setDefault(before);
		}

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The WiFi connection's address is returned in dotted form.
		assertEquals("192.168.1.23", Utils.getMyIp());

		// 1 with Robolectric's default active network, 0 once there is none.
		assertEquals(1, Utils.isNetworkAvailable());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, Utils.isNetworkAvailable());
	}
}
