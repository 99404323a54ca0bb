package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.GcmRegistrationTask;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * This helper class deals with all aspects of the app's GCM Registration in order to receive GCM push messages.
 */
public class GcmHelper implements BaseTask.TaskListener<String> {

    private static final String LOG_TAG = GcmHelper.class.getSimpleName();
    /**
     * Request code for the resolution dialog; its result comes back to the activity's
     * onActivityResult with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static GcmHelper mInstance;
    private Activity mActivity;

    private GcmHelper(Activity caller) {
        mActivity = caller;
    }

    /**
     * The one instance is bound to the latest caller's activity, and all dialogs, finish() calls
     * and contexts go through it.
     */
    public static GcmHelper getInstance(Activity caller) {
        if (mInstance == null) {
            mInstance = new GcmHelper(caller);
        }
        mInstance.mActivity = caller;
        return mInstance;
    }

    /**
     * Starts the app's GCM Registration process:
     * If Google Play services is available then it gets the registration Id in {@link #getRegistrationId()} and if it is empty {@link #registerInBackground()} is called to GCM register the app.
     * Else if Google Play services is not available {@link #checkPlayServices()} is called and will then finish the calling activity.
     */
    public void registerGcm() {
        if (checkPlayServices()) {
            String registrationId = getRegistrationId();
            // An empty id means either nothing is stored or the app version changed. Only then is
            // a new registration started; a non-empty id means no work is done.
            if (registrationId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Gets the GCMs registration id.
     * 
     * @return the stored registration id, or an empty string if none is stored or the app was updated
     */
    private String getRegistrationId() {
        String registrationId = PreferencesHelper.getGcmRegistrationId();
        // isEmpty() is called directly, so the preferences helper must return "" rather than null
        // when nothing is stored.
        if (registrationId.isEmpty()) {
            Log.i(LOG_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration Id
        // since the existing one is not guaranteed to work with the new app version.
        // The updated method will set the new version again.
        if (Utils.isApplicationUpdated(mActivity.getBaseContext())) {
            // isApplicationUpdated has already saved the new version code at this point, so a
            // second call returns false.
            Log.i(LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Executes a {@link GcmRegistrationTask} to register. The registered Id will then be returned in {@link #onTaskFinished(String)}.
     */
    private void registerInBackground() {
        Utils.executeBackgroundTask(new GcmRegistrationTask(mActivity, this));
    }

    /**
     * Checks Google Play Services availability and handles the outcome.
     * 
     * @return <b>true</b>, if the device runs on a valid Google Play Services APK <br>
     *         <b>false</b>, if the app is an Amazon app or Google play services is not available; if the error is not
     *         recoverable, finish method is called on the current activity
     */
    public boolean checkPlayServices() {
        // Amazon builds skip the Play Services check entirely and never register for GCM.
        if (Branding.isAmazonAppStore()) {
            Log.i(LOG_TAG, "Google GCM Permissions not found - seems to be an Amazon app");
            return false;
        }
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // Both failure branches return false, so no registration is attempted on this call. A
        // recoverable error only shows the dialog; anything else finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
                mActivity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Calls Utils class to send the received Id back to the server and then sets the retrieved Id to the PreferencesHelper.
     */
    @Override
    public void onTaskFinished(String gcmRegisterId) {
        DebugLogger.d(gcmRegisterId);
        // The id is stored in preferences only after the server accepts it. If the POST fails,
        // nothing is stored and the next registerGcm registers again.
        Utils.postGCMRegistrationIdToServer(mActivity.getBaseContext(), gcmRegisterId);
    }

    @Override
    public void onTaskFailed(Exception exception) {
        // Failures are only logged; nothing here retries.
        Log.e(LOG_TAG, "GCM Registration Id server request failed " + exception);
    }
}
