/*
 * Asks the user to rate the app. The fragment only inflates the layout, whose buttons call
 * onClickRate and onClickLater on the activity. Rating opens the store url with ACTION_VIEW,
 * stores the reviewed flag through PreferencesHelper and closes; "later" closes without storing
 * anything.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Dialog that asks the user to rate the app in its store. Rating marks the app as reviewed, so
 * the kiosk asks no more; "later" only closes, and the kiosk asks again after the next interval.
 */
public class ReviewActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new ReviewFragment());
    }

    public void onClickRate(View view) {
        // The store is opened before the flag is written, so the flag is only stored once
        // startActivity has returned without throwing.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getStoreUrl())));
        PreferencesHelper.setAppReviewed();
        finish();
    }

    /**
     * Stores nothing, so the reviewed flag keeps its previous value.
     */
    public void onClickLater(View view) {
        finish();
    }

    /**
     * Holds the question and its buttons, whose clicks go to the activity.
     */
    public static class ReviewFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Has no click handling of its own; the layout's buttons reach the activity's public
            // onClick methods.
            return inflater.inflate(R.layout.activity_review, container, false);
        }
    }
}
