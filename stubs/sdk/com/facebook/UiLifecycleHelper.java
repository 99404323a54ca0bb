package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in of the Facebook SDK's lifecycle helper. It has no session, so the lifecycle calls do
 * nothing; it keeps the tracked share call and reports that call's activity result to the given
 * callback: RESULT_CANCELED as a FacebookOperationCanceledException, any other result as complete.
 */
public class UiLifecycleHelper {

    /**
     * Session state callback. This stand-in has no session, so it is never called.
     */
    public interface StatusCallback {
    }

    private FacebookDialog.PendingCall mPendingCall;

    public UiLifecycleHelper(Activity activity, StatusCallback callback) {
    }

    /**
     * The Facebook SDK's helper saves the pending call here and restores it in onCreate; here a
     * call tracked before the activity is recreated is lost and its result dropped.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        mPendingCall = pendingCall;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (mPendingCall == null || requestCode != mPendingCall.getRequestCode()) {
            return;
        }
        FacebookDialog.PendingCall pendingCall = mPendingCall;
        mPendingCall = null;
        if (callback == null) {
            return;
        }
        Bundle extras = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onError(pendingCall, new FacebookOperationCanceledException("Share was cancelled"), extras);
        } else {
            callback.onComplete(pendingCall, extras);
        }
    }
}
