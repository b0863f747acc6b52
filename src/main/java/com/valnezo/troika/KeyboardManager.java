/*
 * Drives the Android soft keyboard through one EditText that lives in the activity's main
 * container but sits off screen, so typed characters land in that view's text buffer.
 * showSystemKeyboard creates the view on first use, fills it with the given text and forces the
 * keyboard up. getSystemKeyboardText reads back what was typed, and hideSystemKeyboard dismisses
 * the keyboard and sets the view back to GONE. The view and the activity are shared static state,
 * and mContext must be set before show or hide, since both post their work to its UI thread.
 */
package com.valnezo.troika;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class KeyboardManager {
	
	/**
	 * Set by the activity at start-up; its UI thread runs the show and hide work, and its
	 * mMainContainer hosts the hidden EditText.
	 */
	static MainActivity mContext = null;	
	/**
	 * Created lazily on the UI thread by the first show call and reused afterwards; while it is
	 * still null, the text getter returns an empty string and hide returns at once.
	 */
	static EditText mEditTextForSystemKeyboard = null; 	
	
	//---------------------
	
	public static String getSystemKeyboardText() {
		String ret = "";
		try {
			if (mEditTextForSystemKeyboard==null) 	return "";
			// Read from the calling thread without switching to the UI thread; any exception is
			// logged and the empty default is returned.
			ret = mEditTextForSystemKeyboard.getText().toString();
		} catch (Exception e) {
			Log.e("RRR", "getSystemKeyboardText", e);
		}
		
		return ret;			
	}
	
	public static void showSystemKeyboard(final String _textToEdit, final int maxTextLength) {
			
		// The work is posted to the UI thread, so this returns before the view exists or the
		// keyboard appears; the catch only covers the posting, not failures inside run.
		try {
			mContext.runOnUiThread(new Runnable() { 
				@Override public void run()	{
					
					//we keep edit view, just set show and hide
					//init EditField for input text
					if (mEditTextForSystemKeyboard==null) {
						// First call only: the view is added once and starts hidden, so later
						// calls just toggle its visibility.
						mEditTextForSystemKeyboard =  new EditText(mContext);
						mEditTextForSystemKeyboard.setMaxLines(1);	
						mContext.mMainContainer.addView(mEditTextForSystemKeyboard);
						mEditTextForSystemKeyboard.setVisibility(View.GONE);
						// Asks the keyboard not to switch to full-screen mode, so it stays a panel
						// over the app.
						mEditTextForSystemKeyboard.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
					}		
					// The view must be VISIBLE, not only off screen, because a GONE view cannot
					// take focus or receive keyboard input.
					mEditTextForSystemKeyboard.setVisibility(View.VISIBLE);
					//Let's hide the text view, by forcing it to a size of zero.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
					//Let's hide the text view, by pushing it far off screen with a large left margin.
					params.leftMargin = 10000;	
					mEditTextForSystemKeyboard.setLayoutParams(params);			
					mEditTextForSystemKeyboard.setText(_textToEdit);
					// Focus must be allowed in touch mode before requestFocus, otherwise the
					// request is ignored while the device is in touch mode.
					mEditTextForSystemKeyboard.setFocusableInTouchMode(true);	
					mEditTextForSystemKeyboard.requestFocus();
					mEditTextForSystemKeyboard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // set suggestion OFF
						
					InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		            // SHOW_FORCED keeps the keyboard open until it is explicitly hidden, which is
		            // what hideSystemKeyboard does.
		            mgr.showSoftInput(mEditTextForSystemKeyboard, InputMethodManager.SHOW_FORCED);
		            // Puts the cursor after the preset text, so typing appends to it; for example,
		            // "abc" gives position 3.
		            mEditTextForSystemKeyboard.setSelection(_textToEdit.length());
				}
			});		
		} catch(Exception ex) {
			Log.e("RRR", "showSystemKeybaord", ex);	
		}			
	}	
	
    public static void hideSystemKeyboard() {
    	
    	// There is nothing to hide before the first show call has created the view.
    	if(mEditTextForSystemKeyboard==null) {
    		return;
    	}
    	
		try {
			mContext.runOnUiThread(new Runnable() { 
				@Override public void run()	{

					InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					
					// The window token ties the hide request to the window that holds the hidden
					// view.
					imm.hideSoftInputFromWindow(mEditTextForSystemKeyboard.getWindowToken(),0);
					mEditTextForSystemKeyboard.setFocusableInTouchMode(false);
					mEditTextForSystemKeyboard.requestFocus();
					mEditTextForSystemKeyboard.setVisibility(View.GONE);
				}
			});		
		} catch(Exception ex) {
			Log.e("RRR", "hideSystemKeyboard", ex);	
		}    	
    }     
}
