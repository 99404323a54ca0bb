package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * The Toaster class wraps a Toast for challenges by modifying the duration on demand.
 * 
 */
public class Toaster {

    /****************
     * class variables
     ***************/
    
    /** Reference to the only instance of this Toaster. */
    private static Toaster mInstance;
    
    /** Reference to the context to make Toast from. */
    private static Context mContext;

    
    /******************
     * class-creation + base-operations
     *****************/

    /**
     * Constructor with given caller context.
     * @param context - Context to use in Toasts.
     */
    public Toaster(Context context) {
        // The constructor writes the static context. Constructing another Toaster therefore
        // changes the context used by every static toast method, even though instantiate creates
        // only one.
        mContext = context;
    }
    
    /**
     * Instantiate the Toaster instance.
     * @param context - Context to use in Toasts.
     */
    public static void instantiate(Context context) {
    	// The first context passed wins, and the static field keeps it alive for the whole
    	// process. instantiate must run before any toast method, since they all use mContext.
    	if (mInstance == null) {
    		mInstance = new Toaster(context);
    	}
    }
    
    
    /****************
     * API
     ****************/
    
    /**
     * Shows given string from long toast.
     * @param text - Text to show.
     */
    public static void toastLong(String text) {
    	Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Shows given string from long toast.
     * @param textId - Text id to show.
     */
    public static void toastLong(int textId) {
    	// The int overload treats the value as a string resource id, not as a number to display.
    	Toast.makeText(mContext, textId, Toast.LENGTH_LONG).show();
    }
    
    
    /**
     * Shows given string from short toast.
     * @param text - Text to show.
     */
    public static void toastShort(String text) {
    	Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Shows given string from short toast.
     * @param textId - Text id to show.
     */
    public static void toastShort(int textId) {
    	Toast.makeText(mContext, textId, Toast.LENGTH_SHORT).show();
    }

}
