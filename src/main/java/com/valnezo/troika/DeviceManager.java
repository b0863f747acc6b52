/*
 * Holds screen and device state in static fields, working through the MainActivity in mContext.
 * mContext must be set before any method other than getDeviceName is used. setupDisplayOrientation
 * reads the fullscreen, multisample and orientation settings from the project file, requests that
 * orientation on the activity and records it in mScreenConfiguration. It then reports the display
 * size and shape to NativeLibrary. setDeviceOrientation changes the requested orientation later,
 * at run time.
 */
package com.valnezo.troika;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceManager {
	public static MainActivity mContext = null;

	/**
	 * Only its orientation field is written here, mirroring each orientation requested on the
	 * activity.
	 */
	public static Configuration mScreenConfiguration = new Configuration();
	
	/**
	 * Both flags start true and are only ever cleared, by setupDisplayOrientation when the project
	 * file turns them off.
	 */
	public static boolean mFullscreen = true;
	public static boolean mUseMultisample = true;
	
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker: maker "Acme" with model "Acme X1" gives "Acme X1", and model
	  // "X1" also gives "Acme X1". The match is case sensitive.
	  if (model.startsWith(manufacturer)) {
	    return model;
	  } else {
	    return manufacturer + " " + model;
	  }
	}
	
	public static void setDeviceOrientation(String aDeviceOrientation) {
		// Any string other than "portrait" or "landscape" leaves the orientation to the system and
		// records it as undefined.
		if(aDeviceOrientation.equals("portrait"))
		{
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			mScreenConfiguration.orientation = Configuration.ORIENTATION_PORTRAIT;
			
			Log.w("RRR", "NEW DEVICE ORIENTATION: SCREEN_ORIENTATION_PORTRAIT");
		}
		else if(aDeviceOrientation.equals("landscape"))
		{
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			mScreenConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
			
			Log.w("RRR", "NEW DEVICE ORIENTATION: SCREEN_ORIENTATION_LANDSCAPE");
		}
		else
		{
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			mScreenConfiguration.orientation = Configuration.ORIENTATION_UNDEFINED;
			
			Log.w("RRR", "NEW DEVICE ORIENTATION: SCREEN_ORIENTATION_AUTO");
		}		
	}
	
	public static String getDeviceOrientation() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getOrientation();

		// Rotation is measured from the display's natural orientation. 0 maps to "portrait" and 90
		// to "landscape"; 270, or any other value, falls through to "landscape_reversed".
		switch (rotation) {
		    case Surface.ROTATION_0 : 
		    	return "portrait";
		    case Surface.ROTATION_90 :
		    	return "landscape";
		    case Surface.ROTATION_180 :
		    	return "portrait_reversed";
    	}
		
		return "landscape_reversed";
    }
	
	public static int isDeviceATablet()
	{		
		// Returns 1 for screen layouts of size large or above, so both large and xlarge screens
		// count as tablets, and 0 otherwise.
		return ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                 >= Configuration.SCREENLAYOUT_SIZE_LARGE)? 1 : 0;
	}

	public static void setupDisplayOrientation()
	{
		Log.w("RRR", "SETUP DISPLAY ORIENTATION:");

		// The project file is searched as plain text, not parsed. Each setting is found by a
		// prefix such as fullscreen="false, so fullscreen="0" also matches. An empty file skips
		// every setting and falls back to landscape.
		String fileContent = FilesManager.getTextFromFile("assets/application.trproj");
		if(fileContent.length() > 0)
		{			
			if ( fileContent.contains("fullscreen=\"false") || fileContent.contains("fullscreen=\"0") )
			{
				mFullscreen = false;
			}
			
			if ( fileContent.contains("use_multisample=\"false") || fileContent.contains("use_multisample=\"0") )
			{
				mUseMultisample = false;
			}
			
			// Tablets and smartphones read separate keys, checked in the order portrait,
			// landscape, auto. When none matches, landscape is used.
			if( isDeviceATablet() == 1)
			{
				if( fileContent.contains("orientation_tablet=\"portrait") )
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_PORTRAIT;
					Log.w("RRR", "DISPLAY ORIENTATION For tablet: SCREEN_ORIENTATION_PORTRAIT");
					
				}
				else if( fileContent.contains("orientation_tablet=\"landscape") )
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
					Log.w("RRR", "DISPLAY ORIENTATION For tablet: SCREEN_ORIENTATION_LANDSCAPE");
				}
				else if( fileContent.contains("orientation_tablet=\"auto") )
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_UNDEFINED;
					Log.w("RRR", "DISPLAY ORIENTATION For tablet: SCREEN_ORIENTATION_LANDSCAPE & SCREEN_ORIENTATION_PORTRAIT");
				}
				else
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
					Log.w("RRR", "NO DEFAUTL ORIENTATION DEFINED FOR tablet. Default = ActivityInfo.SCREEN_ORIENTATION_LANDSCAP");
				}
			}
			else
			{
				if( fileContent.contains("orientation_smartphone=\"portrait") )
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_PORTRAIT;
					Log.w("RRR", "DISPLAY ORIENTATION For smartphone: SCREEN_ORIENTATION_PORTRAIT");
				}
				else if( fileContent.contains("orientation_smartphone=\"landscape") )
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
					Log.w("RRR", "DISPLAY ORIENTATION For smartphone: SCREEN_ORIENTATION_LANDSCAPE");
				}
				else if( fileContent.contains("orientation_smartphone=\"auto") )
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_UNDEFINED;
					Log.w("RRR", "DISPLAY ORIENTATION For smartphone: SCREEN_ORIENTATION_LANDSCAPE & SCREEN_ORIENTATION_PORTRAIT");
				}
				else
				{
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mScreenConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
					Log.w("RRR", "NO DEFAUTL ORIENTATION DEFINED FOR smartphone, Default =  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE");
				}
			}
		}
		else
		{
			Log.w("RRR", "NO DEFAUTL ORIENTATION DEFINED. Default = ActivityInfo.SCREEN_ORIENTATION_LANDSCAP");
			
			mScreenConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}


		/* Simulate an initial resize of the screen with the appropiate values */
		Display display = mContext.getWindowManager().getDefaultDisplay();

		// The viewport starts at 0,0 and covers the whole display in pixels, and the same size is
		// passed on as the screen size.
		int lWidth = display.getWidth();
		int lHeight = display.getHeight();

		NativeLibrary.setViewportProperties(0, 0, lWidth, lHeight);
		NativeLibrary.setScreenSize(lWidth, lHeight);
		
		// 0 tells native code the screen is wider than tall, e.g. 1920 by 1080 gives 0. Otherwise
		// 1 is sent, so a square display counts as 1.
		if(lWidth>lHeight)
        {
            NativeLibrary.orientationChanged(0);
        }
        else
        {
            NativeLibrary.orientationChanged(1);
        }
	}
}
