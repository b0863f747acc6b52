/*
 * Hosts the whole app in one activity: it wires the static managers to itself, builds a stack of
 * web view, video view, GL surface and loading spinner, and relays lifecycle, key, touch and
 * configuration events into NativeLibrary. onCreate runs four steps in order: static contexts, so
 * each manager holds the activity before the later steps use it; window settings; external
 * storage; and finally the layout. Pause and resume are queued onto the GL thread through mView,
 * so native code runs beside its GL context. onDestroy tears down native code and Vuforia and
 * clears the renderer's initialized flag.
 */
package com.valnezo.troika;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.qualcomm.QCAR.QCAR;
import com.valnezo.troika.render.ConfigChooser;
import com.valnezo.troika.render.ContextFactory;
import com.valnezo.troika.render.MultisampleConfigChooser;
import com.valnezo.troika.render.TroikaRenderer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends Activity {
	
	/**
	 * Static so other classes can reach the GL surface; it is created in initGlView.
	 */
	public static GLSurfaceView mView;
	protected TroikaRenderer mRenderer;
	
	//RRR video view
	public static VideoView mVideoView = null;
	
	//RRR: WebView, layouts etc.
	public static RelativeLayout mWebViewLayout = null;
	/**
	 * mWebViewLayout and mVideoViewLayout are full-screen wrappers added to mMainContainer beneath
	 * the GL view.
	 */
	public static RelativeLayout mVideoViewLayout = null;
	
	public static WebView mWebView = null;
	public static RelativeLayout mLoadingSpinnerLayout = null;
	
    /**
     * Root view of the activity; KeyboardManager also adds its hidden EditText here.
     */
    public RelativeLayout mMainContainer;
	
//
// Activity
//	
	@Override
	protected void onCreate(Bundle icicle) {
		Log.i("RRR", "JJJ RRR: MainActivity onCreate");
		
		super.onCreate(icicle);
		
		initStaticContexts();		
		initAppSettings();
		FilesManager.initExternalStorage();
		initLayout();
	}   
	

	
    @Override
    protected void onDestroy()
    {
        Log.i("RRR", "JJJ RRR: MainActivity onDestroy");
        super.onDestroy();
        // Native teardown runs after super.onDestroy, and Vuforia is shut down after the native
        // library.
        NativeLibrary.deinit();
        QCAR.deinit(); // Vuforia
        
        //RRR - set to FALSE, because we destroyed current GLContext
        TroikaRenderer.mApplicationAlreadyInitialized = false;
        
        System.gc();
    }
	
	@Override
	protected void onPause() {
		Log.i("RRR", "JJJ RRR: MainActivity onPause");

		super.onPause();
		// NativeLibrary.pause is queued to the GL thread rather than run on the UI thread.
		mView.queueEvent(new Runnable() {
			@Override public void run() {
				NativeLibrary.pause();
			}
		});
	}
	@Override
	protected void onResume() {
		Log.i("RRR", "JJJ RRR: MainActivity onResume");
		
		super.onResume();
		// The GL thread is resumed before queueing, so a running render thread picks up the queued
		// native resume.
		mView.onResume();

		
		mView.queueEvent(new Runnable() {
			@Override public void run() {
				NativeLibrary.resume();
			}
		});
		
		Log.i("RRR", "JJJ RRR: Done MainActivity onResume");
	}
	
	
	
	
	/**
	 * Only BACK and MENU are consumed (returning true) and forwarded with mode pointerUp; other
	 * keys return false and get default handling.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent ev)
	{	
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				NativeLibrary.injectKeyEvent(NativeLibrary.pointerUp, keyCode);
				break;
			}		
			case KeyEvent.KEYCODE_MENU: {
				NativeLibrary.injectKeyEvent(NativeLibrary.pointerUp, keyCode);
				break;
			}
			default: 
				result = false;
		}
		return result;
	}

	/**
	 * Every key release is forwarded with mode pointerDown, and injectKeyEvent drops keys other
	 * than BACK and MENU; returning false leaves the release to the system as well.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent ev)
	{
		NativeLibrary.injectKeyEvent(NativeLibrary.pointerDown, keyCode);
		
        return false;
	}
	
	
//
// my code
//	
	void initStaticContexts() {
		// Each manager keeps the activity in a static field, which points at this instance until a
		// later onCreate overwrites it.
		LocationManagerAndroid.mActivity = this;
		AudioMediaManager_Android.mContext = this;
		
		SensorManagerAndroid.mContext = this;
		
		SharingManager.mContext = this;
		ContactsManager.mContext = this;
		
		DeviceManager.mContext = this;
		KeyboardManager.mContext = this;
		TexturesManager.mContext = this;
		
		DicePlusManager.mContext = this;
		FilesManager.init(this);
		Utils.mContext = this;
		NativeLibrary.mContext = this;
		
		CommunicationManager.mContext = this;
		
	}
	
	void initAppSettings() {		
		DeviceManager.setupDisplayOrientation();
		
		/* hide android top panel */
		if (DeviceManager.mFullscreen) {
			// Hides the status bar when DeviceManager reports full-screen mode; this is set before
			// initLayout calls setContentView.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		//RRR: do not turn off screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		

		
		// Hardware volume keys adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}	
	
	void initLayout() {
		mMainContainer = new RelativeLayout(this);
		mMainContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));        
        setContentView(mMainContainer);        
		
        
        // Add order sets the stacking in the RelativeLayout: web view at the bottom, then video,
        // then the GL surface, with the spinner added last on top.
        initWebView();
        initVideoView();
        initGlView();
        
        //RRR: loading spinner
        mLoadingSpinnerLayout = new RelativeLayout(this);
        mLoadingSpinnerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		ProgressBar mLoadingSpinner = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		mLoadingSpinnerLayout.addView(mLoadingSpinner);
		// Hidden until shown elsewhere; centered inside a full-screen layout, so it appears
		// mid-screen.
		mLoadingSpinnerLayout.setVisibility(View.GONE);
		mLoadingSpinnerLayout.setGravity(Gravity.CENTER);
		mMainContainer.addView(mLoadingSpinnerLayout);
	}

	
	void initGlView() {
		mView = new TroikaView(this);
		// Also handed to Utils, so other code can reach the surface.
		Utils.mView = mView;
		
        mView.setEGLContextFactory(new ContextFactory()); //set current context    
        
        if (DeviceManager.mUseMultisample) {
    		Log.w("RRR", "Multisample: TRUE");
        	mView.setEGLConfigChooser(new MultisampleConfigChooser());
        } else {
    		Log.w("RRR", "Multisample: FALSE");
        	// Fixed-argument chooser used only when multisampling is off; exactly one of the two
        	// choosers is installed.
        	mView.setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 0));//set current eglConfig        	
        }        
                
        //RRR - set to FALSE, because we will create new GLContext
        TroikaRenderer.mApplicationAlreadyInitialized = false;
        // The flag is cleared before the renderer exists, so the new GL context is set up from
        // scratch instead of being treated as already initialized.
        mRenderer = new TroikaRenderer(this);
        mView.setRenderer(mRenderer);
        
        // Gives the renderer a back-reference to the view it draws into.
        mRenderer.mView = mView;
        
        mMainContainer.addView(mView);
        
        //RRR: init touch handler for mView
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
             public boolean onTouch(View v, MotionEvent event) {
            	// performClick keeps accessibility click handling working, since this listener
            	// consumes every touch.
            	v.performClick();
            	NativeLibrary.injectMotionEvent(event);
            	// Returning true consumes the gesture, so the view keeps receiving the move and up
            	// events that feed native input.
            	return true;
            }
        });
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	void initWebView(){
        
        mWebViewLayout = new RelativeLayout(this);
        
        mWebView = new WebView(this);
		// JavaScript is enabled here and again through ws below; both calls act on the same
		// settings object.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebViewLayout.addView(mWebView);
		mMainContainer.addView(mWebViewLayout);  
	    
		// Set the size of layout to full screen
		mWebViewLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));  
        
        //RRR: use a software layer for the web view
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Set ChromeClient
        mWebView.setWebChromeClient(new WebChromeClient());
         
        // Enable HTML5 features
        final String TAG = "HTML 5";
        WebSettings ws = mWebView.getSettings();

        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 5) {
                // Looked up by reflection, as not every API level has these settings
                try {
                        // The reflective calls run in sequence, and the first missing method
                        // throws and skips all later ones; for example, DOM storage can end up on
                        // while the app cache stays off.
                        Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[] {Boolean.TYPE });
                        m1.invoke(ws, new Object[] { Boolean.TRUE });

                        Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[] { Boolean.TYPE });
                        m2.invoke(ws, new Object[] { Boolean.TRUE });

                        Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[] {String.class } );
                        // Database files go under the app's private data directory, built from its
                        // package name.
                        m3.invoke(ws, new Object[] { "/data/data/" + getApplicationContext().getPackageName() + "/databases/" });

                        // Application Cache max size (8MB)
                        Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[] {long.class }  );
                        // 1024*1024*8 = 8388608 bytes; the int is boxed to Integer, and invoke
                        // widens it to the long parameter.
                        m4.invoke(ws, new Object[] { 1024*1024*8 });

                        // Set path to the Application Cache storage area
                        Method m5 = WebSettings.class.getMethod("setAppCachePath", new Class[] { String.class } );
                        m5.invoke(ws, new Object[] { "/data/data/" + getApplicationContext().getPackageName() + "/cache/" });

                        Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", new Class[] { Boolean.TYPE });
                        m6.invoke(ws, new Object[] { Boolean.TRUE });

                        Log.d(TAG, "Enabled HTML5-Features");
                } catch (NoSuchMethodException e) {
                        Log.e(TAG, "Reflection fail", e);
                } catch (InvocationTargetException e) {
                        Log.e(TAG, "Reflection fail", e);
                } catch (IllegalAccessException e) {
                        Log.e(TAG, "Reflection fail", e);
                }
        } 
	}
	

	public void initVideoView(){        
        //RRR: video view
		mVideoViewLayout = new RelativeLayout(this);
        // Same wrapper pattern as the web view: a full-screen layout holding a full-screen
        // VideoView.
        mVideoView = new VideoView(this);
        mVideoViewLayout.addView(mVideoView);
		mMainContainer.addView(mVideoViewLayout);
        mVideoViewLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));        

	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        Display display = getWindowManager().getDefaultDisplay();
        // Width and height follow the current rotation; for example, a 1920x1080 panel reports
        // width 1920 in landscape and 1080 in portrait, and both go to native code as viewport and
        // screen size.
        int width = display.getWidth();
        int height = display.getHeight();
        
        NativeLibrary.setViewportProperties(0, 0, width, height);
        NativeLibrary.setScreenSize(width, height);
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	Log.i("RRR", "orientation has changed: ORIENTATION_LANDSCAPE" + " width:"+width+" height:"+height);
        	DeviceManager.mScreenConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
    	   // Native orientation codes are 0 for landscape and 1 for portrait; any other
    	   // orientation sends nothing and leaves the stored orientation unchanged.
    	   NativeLibrary.orientationChanged(0);
    	} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	Log.i("RRR", "orientation has changed: ORIENTATION_PORTRAIT"+" width:"+width+" height:"+height);
        	DeviceManager.mScreenConfiguration.orientation = Configuration.ORIENTATION_PORTRAIT;
    	   NativeLibrary.orientationChanged(1);
    	}		
    }	
}
