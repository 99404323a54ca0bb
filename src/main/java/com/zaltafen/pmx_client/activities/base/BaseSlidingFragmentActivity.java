/*
 * Base of the screens built on the SlidingMenu library's SlidingFragmentActivity, adding show and
 * dismiss for the shared non-cancelable progress dialog through ProgressDialogHelper.
 */
package com.zaltafen.pmx_client.activities.base;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

/**
 * Base of the activities with sliding side menus: the kiosk and the reader.
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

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
