/*
 * Shares the app on Facebook through the Facebook SDK's share dialog, linking to the app's store
 * page with the latest cover as the picture. The UiLifecycleHelper created in onCreate receives
 * the fragment's resume, pause, save-state, destroy and activity-result callbacks, so each of
 * those relies on onCreate having run first. postOnFacebookWall presents the dialog and registers
 * its pending call. The dialog's outcome returns through onActivityResult, where a success is
 * logged and a failure shows an alert.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;

public class ShareFacebookFragment extends BaseFragment {
    public static final String URL_PLAY_STORE_PREFIX = "https://play.google.com/store/apps/details?id=";
    public static final String URL_AMAZON_STORE_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

    public static final String LOG_TAG = ShareFacebookFragment.class.getSimpleName();

    private UiLifecycleHelper mUiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFacebookUiHelper(savedInstanceState);
    }

    private void initFacebookUiHelper(Bundle savedInstanceState) {
        // Passing a null status callback means no session state changes are reported to this
        // fragment.
        mUiHelper = new UiLifecycleHelper(getActivity(), null);
        mUiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i(LOG_TAG, ":: onComplete :: posting on facebook wall was successful");
            }

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                // A cancelled share is not treated as an error; any other failure shows the alert
                // dialog.
                if (!(error instanceof FacebookOperationCanceledException)) {
                    DialogHelper.showSingleAlertDialog(mContext, R.string.alert_dialog_fb_error_title, R.string.alert_dialog_fb_error_message);
                }
            }
        });
    }

    public void postOnFacebookWall() throws FacebookException {
        // When the fragment is not attached to an activity, the call does nothing and throws
        // nothing.
        if (isAdded()) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
                    .setName(getString(R.string.app_name))
                    .setCaption(getString(R.string.share_facebook_caption))
                    .setDescription(getString(R.string.share_facebook_desription))
                    .setLink(getMarketUrl())
                    .setPicture(getLastCoverUrl())
                    .build();
            // Tracking the pending call lets onActivityResult match the result that comes back to
            // this dialog.
            mUiHelper.trackPendingDialogCall(shareDialog.present());
        }
    }

    private String getLastCoverUrl() {
        String lastCoverUrl;
        try {
            lastCoverUrl = DatabaseHelper.getLastCoverUrl();
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: getLastCoverUrl ::" + e, e);
            // A missing cover yields an empty picture URL instead of an exception, so the share
            // still goes ahead.
            lastCoverUrl = "";
        }
        return lastCoverUrl;
    }

    private String getMarketUrl() {
        // The package name is appended to the prefix of whichever store the Branding check
        // selects; for example, a package com.example.app ends the Play Store link with
        // id=com.example.app.
        return Branding.isAmazonAppStore() ?
                URL_AMAZON_STORE_PREFIX + mContext.getPackageName() :
                URL_PLAY_STORE_PREFIX + mContext.getPackageName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }
}
