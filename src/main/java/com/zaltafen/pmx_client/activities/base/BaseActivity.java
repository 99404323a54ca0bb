/*
 * Plain Activity base that shows and dismisses the shared non-cancelable progress dialog through
 * ProgressDialogHelper; the other base classes offer the same two methods.
 */
package com.zaltafen.pmx_client.activities.base;

import android.app.Activity;

import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

/**
 * Base of the plain activities that hold no fragments, e.g. the splash screen.
 */
public class BaseActivity extends Activity {

    /**
     * Shows the app's non-cancelable "please wait" dialog over this activity.
     */
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }
}
