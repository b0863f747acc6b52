/*
 * Static helpers that drive the UI and system services of the activity held in mContext. Most
 * methods post a Runnable with runOnUiThread, so they return before the change is applied and the
 * views must exist by then. Dialog helpers hand off to the Runnable classes, whose listeners
 * report back by writing mAlertText or calling the native injectSelectionBoxValue. The contact,
 * browser and video intents log failures under the tag RRR instead of throwing.
 */
package com.valnezo.troika;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {
	/**
	 * The activity the methods act through; it must be set before any method that uses it for the
	 * UI or system services.
	 */
	public static MainActivity mContext = null;
	public static GLSurfaceView mView = null;
	public static Uri imageUri = null;
	/**
	 * Path and file Uri of the latest photo requested by launchCameraForPhoto.
	 */
	public static String mPicturePath = null;
	/**
	 * Answer of the latest text prompt: OK stores the typed text, cancel stores an empty string.
	 */
	public static String mAlertText = "";

	/**
	 * Implemented in native code; the selection dialog calls it with the text of the chosen entry.
	 */
	public static native void injectSelectionBoxValue(String string);
	
	public static void addNewContact(String name, String phone, String email, String address) {
		try {
			// Creates a new Intent to insert a contact
			Intent intent = new Intent("android.intent.action.INSERT");
			// Sets the MIME type to match the Contacts Provider
			intent.setType("vnd.android.cursor.dir/contact");

			// These keys are the string values of ContactsContract.Intents.Insert NAME, PHONE,
			// EMAIL and POSTAL, which the contact editor reads to prefill its fields.
			intent.putExtra("name", name);
			intent.putExtra("phone", phone);
			intent.putExtra("email", email);
			intent.putExtra("postal", address);

			mContext.startActivity(intent);
		} catch (Exception e) {
			// Failures, such as no app handling the intent, are logged and not thrown, so the
			// caller gets no signal.
			android.util.Log.e("RRR", "RRR: Failed to add new contact", e);
		}
	}

	public static void visitPage(String aUrl) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Any app registered for the URL's scheme may open it; if there is none, startActivity
			// throws and the catch logs it.
			i.setData(Uri.parse(aUrl));
			mContext.startActivity(i);
		} catch (Exception e) {
			android.util.Log.e("RRR", "RRR: Failed to visit page", e);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDate() {
		// Gives fourteen digits, from the year down to the seconds, in the device's default time
		// zone, with no separators.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();

		return dateFormat.format(cal.getTime());
	}

	public static void showLoadingSpinner(String temp, int width, int height, int leftMargin, int topMargin) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = leftMargin;
				params.topMargin = topMargin;
				// Only the spinner layout is shown here; it is raised above its siblings and set
				// to center its children.
				MainActivity.mLoadingSpinnerLayout.setVisibility(View.VISIBLE);
				MainActivity.mLoadingSpinnerLayout.bringToFront();
				MainActivity.mLoadingSpinnerLayout.setGravity(Gravity.CENTER);
			}
		});
	}

	public static void hideLoadingSpinner() {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.mLoadingSpinnerLayout.setVisibility(View.GONE);
			}
		});
	}

	public static String getSystemLanguage() {
		String language = Locale.getDefault().getLanguage();
		// Using Locale.US keeps the lower-casing independent of the device locale; the result is a
		// language code such as "en".
		language = language.toLowerCase(Locale.US);

		Log.w("RRR", "Language: " + language);

		return language;
	}

	public static String getMyIp() {
		WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		String ipAddress = Formatter.formatIpAddress(ip);

		return ipAddress;
	}

	/**
	 * Returns 1 only when an active network exists and reports itself connected; no active
	 * network, or one that is not connected, gives 0.
	 */
	public static int isNetworkAvailable() {
		int result = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		Log.w("RRR", "isNetworkAvailable here");

		if (activeNetworkInfo != null) {
			boolean is_connected = activeNetworkInfo.isConnected();

			if (activeNetworkInfo != null && is_connected != false) {
				result = 1;
			} else
				Log.w("RRR", "is_connected false");
		} else
			Log.w("RRR", "activeNEtworkInfo null");

		return result;
	}

	public static void playFullscreenVideo(String url) {
		try {
			Log.w("RRR", "playFullscreenVideo(" + url + ")");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// setDataAndType replaces the data set above and adds the video/mp4 type, so video
			// players match the intent.
			i.setDataAndType(Uri.parse(url), "video/mp4");
			mContext.startActivity(i);
		} catch (Exception e) {
			android.util.Log.e("RRR", "RRR: Failed to invoke call", e);
		}
	}

	public static void launchCameraForPhoto(String aPhotoPath, int aBackOrFront) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = new File(aPhotoPath);

		intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		// EXTRA_OUTPUT asks the camera app to write the full-size image to this file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

		// The path and the Uri are kept in static fields so they outlast this call.
		mPicturePath = aPhotoPath;

		mContext.setResult(Activity.RESULT_OK, intent);
		imageUri = Uri.fromFile(photo);

		mContext.startActivity(intent);
	}

	public static void showSystemSelectionBox(String semicolonSeparatedValues, final String currentValue) {
		mContext.runOnUiThread(new SelectionBoxRunnable(semicolonSeparatedValues, currentValue));
	}

	public static void setWebViewVisibility(final int visibility) {
		Log.w("RRR", "setWebViewVisibility: " + visibility);
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Only the value 1 shows the views and any other value hides them, while only
					// 0 pauses, so 2 hides the views but still resumes them.
					MainActivity.mWebViewLayout.setVisibility(visibility == 1 ? View.VISIBLE : View.INVISIBLE);
					MainActivity.mWebView.setVisibility(visibility == 1 ? View.VISIBLE : View.INVISIBLE);
					MainActivity.mWebViewLayout.bringToFront();

					// Calls onPause or onResume by reflection; any exception here or above is
					// swallowed, and the steps already done stay applied.
					Class.forName("android.webkit.WebView").getMethod((visibility == 0 ? "onPause" : "onResume"), (Class[]) null).invoke(MainActivity.mWebView, (Object[]) null);
				} catch (Exception ignored) {
				}
			}
		});
	}

	public static void setVideoViewVisibility(final int visibility) {
		Log.w("RRR", "setVideoViewVisibility: " + visibility);
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				try {
					MainActivity.mVideoViewLayout.setVisibility(visibility == 1 ? View.VISIBLE : View.INVISIBLE);
					MainActivity.mVideoView.setVisibility(visibility == 1 ? View.VISIBLE : View.INVISIBLE);
					MainActivity.mVideoViewLayout.bringToFront();

					// Uses the same mapping as the web view: 0 pauses playback and any other value
					// starts it, including values that hide the view.
					Class.forName("android.widget.VideoView").getMethod((visibility == 0 ? "pause" : "start"), (Class[]) null).invoke(MainActivity.mVideoView, (Object[]) null);
				} catch (Exception ignored) {
				}
			}
		});
	}

	public static void setWebViewUrl(final String url) {
		Log.w("RRR", "setWebViewUrl: " + url);
		// Web and video views may only be touched on the UI thread, which is why the call is
		// posted as a Runnable.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.mWebView.loadUrl(url);
			}
		});

	}

	public static void setVideoViewUrl(final String url) {
		Log.w("RRR", "setVideoViewUrl: " + url);
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				Uri uri = Uri.parse(url);
				// Setting the URI does not start playback; startVideoView or popupVideoView does
				// that.
				MainActivity.mVideoView.setVideoURI(uri);
			}
		});
	}

    public static void startVideoView(){
        Log.w("RRR", "startVideoView");
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.mVideoView.start();
            }
        });
    }

	public static void setWebViewPositionAndSize(String temp, int x, int y, int width, int height) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				// Width and height are in pixels or LayoutParams constants; x and y become the
				// left and top margins, which offset the view from its parent's top-left corner.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = x;
				params.topMargin = y;
				// The new params replace any earlier ones, including the margins set by
				// popupWebView.
				MainActivity.mWebViewLayout.setLayoutParams(params);
				MainActivity.mWebViewLayout.setBackgroundColor(Color.WHITE);
				MainActivity.mWebView.setBackgroundColor(Color.WHITE);
				MainActivity.mWebViewLayout.bringToFront();
			}
		});
	}

	public static void setVideoViewPositionAndSize(String temp, int x, int y, int width, int height) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = x;
				params.topMargin = y;
				MainActivity.mVideoViewLayout.setLayoutParams(params);
				MainActivity.mVideoViewLayout.bringToFront();
			}
		});
	}

	/**
	 * Positions and sizes the web view, shows it, and loads the URL in one UI-thread step.
	 */
	public static void popupWebView(String url, int width, int height, int leftMargin, int topMargin) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				Log.v("RRR Java", "otwieram page:" + url);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = leftMargin;
				params.topMargin = topMargin;
				MainActivity.mWebViewLayout.setLayoutParams(params);
				MainActivity.mWebViewLayout.setBackgroundColor(Color.WHITE);
				MainActivity.mWebView.setBackgroundColor(Color.WHITE);
				// Only the layout's visibility is set here; the web view's own visibility and
				// onResume are left to setWebViewVisibility.
				MainActivity.mWebViewLayout.setVisibility(View.VISIBLE);
				MainActivity.mWebViewLayout.bringToFront();

				MainActivity.mWebView.loadUrl(url);
			}
		});
	}

	public static void popupVideoView(String url, int width, int height, int leftMargin, int topMargin) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				Log.v("RRR Java", "otwieram page:" + url);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = leftMargin;
				params.topMargin = topMargin;
				MainActivity.mVideoViewLayout.setLayoutParams(params);
				MainActivity.mVideoViewLayout.setBackgroundColor(Color.WHITE);
				MainActivity.mVideoView.setBackgroundColor(Color.WHITE);
				MainActivity.mVideoViewLayout.setVisibility(View.VISIBLE);
				MainActivity.mVideoViewLayout.bringToFront();

				Uri uri = Uri.parse(url);
				MainActivity.mVideoView.setVideoURI(uri);

				MainActivity.mVideoView.start();
			}
		});
	}

	public static void showOkAlert(String alertText, String ok) {
		mContext.runOnUiThread(new OkAlertRunnable(alertText));
	}

	/**
	 * Poll this after showTextAlert; it keeps its last value until a button is pressed or
	 * clearAlertText runs.
	 */
	public static String getTextAlertText() {
		return mAlertText;
	}

	/**
	 * Call this before showing a new prompt, so a stale answer is not read as the new one.
	 */
	public static void clearAlertText() {
		mAlertText = "";
	}

	public static void showTextAlert(String alertTitle, String defaultText, String ok, String cancel) {
		// The constructor takes the default text before the title, the reverse of this method's
		// order.
		mContext.runOnUiThread(new TextAlertRunnable(defaultText, alertTitle, ok, cancel));
	}

	static void closeWebView() {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				// INVISIBLE keeps the layout's space; unlike setWebViewVisibility(0), this calls
				// no onPause.
				MainActivity.mWebViewLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	static void closeVideoView() {
		Log.w("RRR", "close VideoView");

		mContext.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.mVideoViewLayout.setVisibility(View.INVISIBLE);
			}
		});
	}
}
