package com.zaltafen.pmx_client.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;

/**
 * This class creates and displays a progress bar.
 *
 */
public class ProgressDialogHelper {
	


	private static final String LOG_TAG = ProgressDialogHelper.class.getSimpleName();
	
	/**
	 * Only the most recently shown dialog is tracked. dismiss() and isShowing() act on that one
	 * alone.
	 */
	private static ProgressDialog mDialog;
	
	
	
    /*****************
     * API
     *****************/
    
    /**
     * Displays a progress dialog with a "please wait" message.
     * @param context - context that will be associated with the dialog
     * @param cancelable	whether this dialog is cancelable.
     */
    public static void show(Context context, boolean cancelable) {
    	// A ProgressDialog needs an Activity context, because showing it requires an activity
    	// window.
    	mDialog = new ProgressDialog(context);
    	mDialog.setMessage(context.getString(R.string.please_wait));
    	mDialog.setCancelable(cancelable);
    	mDialog.show(); 
	}
    
    /**
     * Tries to dismiss the current progress dialog; errors, e.g. when the dialog
     * is already detached from the window manager, are logged.
     */
    public static void dismiss() {
    	try {
            tryDismiss();
        } catch (final Exception e) {
            // Exceptions are logged and swallowed, so dismissing during activity teardown cannot
            // crash the caller.
            Log.e(LOG_TAG, ":: dismiss ::" + e, e);
        }
    }
    
    
    /*****************
     * internals
     *****************/
    
    private static void tryDismiss() {
    	if(mDialog != null) {    		
    		// The reference is kept after dismissal; isShowing() then reports false.
    		mDialog.dismiss();
    	}
    }
    
    // ------ getter ------  
    public static boolean isShowing() {
    	if (mDialog == null) {
    		return false;
    	} else {
    		return mDialog.isShowing();
    	}
    }
}
