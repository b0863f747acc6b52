/*
 * Java side of the JNI bridge to the native engine. Its static block loads the supporting native
 * libraries and then the main one, and the native methods declared here are the entry points the
 * activity and managers call for lifecycle, screen, input, location and camera data.
 * injectMotionEvent and injectKeyEvent translate Android input into inputData and inputKeyData
 * calls using the pointerMove, pointerDown and pointerUp codes. internalQCARInitCall starts
 * Vuforia with mContext, which MainActivity sets before use.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.qualcomm.QCAR.QCAR;

public class NativeLibrary {

	
	/**
	 * Action codes shared by touch and key input: 0 for move, 1 for down, -1 for up.
	 */
	static final int pointerMove = 0;
	static final int pointerDown = 1;
	static final int pointerUp = -1;
	
	private static final String DEBAG_TAG = null;
	

	public static Activity mContext;
	
	/**
	 * Load the library components.
	 */
	static {
		// Each optional library loads in its own try block, so a library that fails to load is
		// only logged and loading continues.
		try {
			System.loadLibrary("vpx");
		} catch (Throwable e) {		
			Log.e("RRR", "", e);
		}	
		try {
			System.loadLibrary("Vuforia");	//Vuforia	
		} catch (Throwable e) {		
			Log.e("RRR", "", e);
		}	
		try {
			System.loadLibrary("openal");
		}catch (Throwable e) {		
			Log.e("RRR", "", e);
		}	
		try {
			System.loadLibrary("freetype");
		}catch (Throwable e) {		
			Log.e("RRR", "", e);
		}
		try {
			System.loadLibrary("bullet");
		}catch (Throwable e) {		
			Log.e("RRR", "", e);
		}

		// Not wrapped in a try: if the main library fails to load, class initialization fails and
		// none of the native methods here can be used.
		System.loadLibrary("troikaproject");
		
	}

	public static native void init();
	public static native void deinit();
	public static native void resume();
	public static native void pause();
	public static native void step();	
	public static native void stepInternal();
	
	public static native void orientationChanged(int orientation);
	
	public static native void setScreenSize(int x, int y);	
	public static native void setScreenDensity(int density);
	public static native void setViewportProperties(int x, int y, int z, int w);
	
	
	public static native void inputData(int action, int pId, float x, float y);
	public static native void inputKeyData(int action, int keyID);
	public static native void locationChanged();
	
	public static native void setLocation(double latitude, double longitude);

	public static native void setViewAndProjectionMatrices(float[] pViewMatrix, float[] pProjectionMatrix);
	
	public static native void setReturnedFotoNameForJustTakenPhoto(String pTempName);
	public static native void setReturnedTextureIdForJustTakenPhoto(int pTexID);
	//RRR: http manager
	public static native void dispatchHttpResponse(long cRequestID, String dataReceivedFromServerJNI, long cRequestExternalStatusType);
	
	/**
	 * Initializes Vuforia for OpenGL ES 2.0 with the activity in mContext, which must already be
	 * set; the result of QCAR.init goes straight back to the caller.
	 */
	public static int internalQCARInitCall(String recievedKey) {
		//fall back to the built-in key when none is given
		String key;
		// An empty received key selects the fixed key string below; any other value is used as
		// given.
		if(recievedKey.isEmpty()){
			key="YOUR_VUFORIA_LICENSE_KEY";
		} else {
			key=recievedKey;
		}
		QCAR.setInitParameters(mContext, QCAR.GL_20, key); 
		return QCAR.init();
	}
		
	public static void injectMotionEvent(MotionEvent ev){
		try {
			// The action index names the pointer whose down or up this event reports, while the
			// pointer id stays stable across events, so native code tracks fingers by id rather
			// than index.
			final int index = ev.getActionIndex();
			
			final int id = ev.getPointerId(index);	
			
			final int c = ev.getPointerCount();
			
			if (ev.getActionMasked()==MotionEvent.ACTION_DOWN){
				Log.e("RRR", "ACTION_DOWN  "+index+ "   "+ id + "     " + c);
				// Each down and up is preceded by a move to the same coordinates, so native code
				// sees the pointer at its new position before the press or release.
				inputData(NativeLibrary.pointerMove, id, ev.getX(index), ev.getY(index)); 
				inputData(NativeLibrary.pointerDown, id, ev.getX(index), ev.getY(index)); 				
			} else if (ev.getActionMasked()==MotionEvent.ACTION_UP){
				Log.e("RRR", "ACTION_UP  "+index+ "   "+ id + "     " + c);
				inputData(NativeLibrary.pointerMove, id, ev.getX(index), ev.getY(index)); 
				inputData(NativeLibrary.pointerUp, id, ev.getX(index), ev.getY(index)); 
			} else if (ev.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){
				Log.e("RRR", "ACTION_POINTER_DOWN  "+index+ "   "+ id + "     " + c);
				inputData(NativeLibrary.pointerMove, id, ev.getX(index), ev.getY(index)); 
				inputData(NativeLibrary.pointerDown, id, ev.getX(index), ev.getY(index)); 
			} else if (ev.getActionMasked()==MotionEvent.ACTION_POINTER_UP){
				Log.e("RRR", "ACTION_POINTER_UP  "+index+ "   "+ id + "     " + c);
				inputData(NativeLibrary.pointerMove, id, ev.getX(index), ev.getY(index)); 
				inputData(NativeLibrary.pointerUp, id, ev.getX(index), ev.getY(index)); 
			} else if (ev.getActionMasked()==MotionEvent.ACTION_MOVE){
				inputData(NativeLibrary.pointerMove, id, ev.getX(index), ev.getY(index)); 
			} else if (ev.getActionMasked()==MotionEvent.ACTION_CANCEL){
				// A cancelled gesture ends every pointer still down.
				for (int i = 0; i < c; i++) {
					// A cancel sends an up for every pointer at indices 0 to c-1, with no
					// preceding move; for example, two fingers down give two up calls.
					inputData(NativeLibrary.pointerUp, ev.getPointerId(i), ev.getX(i), ev.getY(i));
				}
			}
			
			for (int i = 0; i < ev.getPointerCount(); i++) {
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					final int aid = ev.getPointerId(i);
					inputData(NativeLibrary.pointerMove, aid, ev.getX(i), ev.getY(i));
				}
			}
		} catch (Exception e) {
    		// Any exception while reading the event is logged, and the rest of the event is
    		// dropped.
    		Log.e("ERROR", "ERROR", e);
    	}	
	}
	
    public static void injectKeyEvent(int aMode, int keyCode) {
    	
        // Only BACK and MENU are mapped to native key ids; any other key code produces no call in
        // either mode.
        if (aMode == NativeLibrary.pointerUp) {
            switch(keyCode) {
            	case KeyEvent.KEYCODE_BACK:
            		NativeLibrary.inputKeyData(NativeLibrary.pointerUp, 27); 
            		break;
            	case KeyEvent.KEYCODE_MENU:
            		NativeLibrary.inputKeyData(NativeLibrary.pointerUp, 16);            		
            		break;
            }
        }
        
        if (aMode == NativeLibrary.pointerDown) {
        	 switch(keyCode) {
        	 	case KeyEvent.KEYCODE_BACK:
        	 		NativeLibrary.inputKeyData(NativeLibrary.pointerDown, 27);
        	 		break;
        	 	case KeyEvent.KEYCODE_MENU:
        	 		NativeLibrary.inputKeyData(NativeLibrary.pointerDown, 16);
        	 		break;

             }
        }
		
	}
	
}
