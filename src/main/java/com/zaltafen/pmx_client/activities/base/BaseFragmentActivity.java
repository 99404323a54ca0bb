/*
 * FragmentActivity base for screens that hold support fragments, with show and dismiss for the
 * shared non-cancelable progress dialog through ProgressDialogHelper.
 */
package com.zaltafen.pmx_client.activities.base;

import android.support.v4.app.FragmentActivity;

import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

/**
 * Base of the activities that hold support fragments, e.g. the widget screens of the reader.
 */
public class BaseFragmentActivity extends FragmentActivity {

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
