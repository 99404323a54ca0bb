/*
 * Posts this device's information to the profile's accounts url and handles the returned user in
 * order. First the links read from the user become ApiUrls, which are saved in the preferences and
 * set on ServerUrlHolder. Then the user is stored on a worker thread. A failure in the request, in
 * parsing, in reading a link or in storing ends in onAccountCreationFailed, and only a stored user
 * gives onAccountCreatedOrUpdated.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ApiUrls;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;

/**
 * Creates this device's account on the server, or updates it, and keeps what the server hands out: the auth
 * token, the public id, the api urls and the user's subscriptions.
 */
public class AccountHelper {

    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    /**
     * Url example: base url + "api/delivery_profiles/7/accounts" for profile id 7.
     */
    public static void handleCreateAccountRequest(Activity activity, final AccountCreationListener listener) {
        String url = ServerUrlHolder.getBaseServerUrl() + "api/delivery_profiles/"
                + Branding.getInteger("delivery_profile_id") + "/accounts";
        ServerHelper.sendRequest("POST", url, new DeviceInformation().toJsonString(),
                new RequestListener<BufferedReader>() {
                    @Override
                    public void onResponse(BufferedReader responseReader, int statusCode) {
                        try {
                            // The body is parsed whatever the status code; a body that does not
                            // parse as a user lands in the catch below.
                            handleAccount(GsonHelper.parseUserFromReader(responseReader), listener);
                        } catch (Exception exception) {
                            Log.e(LOG_TAG, ":: handleCreateAccountRequest ::", exception);
                            listener.onAccountCreationFailed();
                        }
                    }

                    @Override
                    public void onResponseFailed(Exception exception) {
                        Log.e(LOG_TAG, ":: handleCreateAccountRequest ::", exception);
                        listener.onAccountCreationFailed();
                    }
                });
    }

    /**
     * The urls are saved before the user is stored, so if storing fails the new urls stay in
     * effect even though the listener hears of a failure.
     */
    private static void handleAccount(User user, final AccountCreationListener listener) throws Exception {
        ApiUrls apiUrls = createApiUrls(user);
        PreferencesHelper.setApiUrls(apiUrls);
        ServerUrlHolder.setApiUrls(apiUrls);
        // PersistUserCallable's Boolean decides the outcome; an exception inside it arrives as
        // null and counts as a failure.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(new PersistUserCallable(user),
                new AutomatikInvokerTaskListener<Boolean>() {
                    @Override
                    public void onTaskFinished(Boolean isPersisted) {
                        if (Boolean.TRUE.equals(isPersisted)) {
                            listener.onAccountCreatedOrUpdated();
                        } else {
                            listener.onAccountCreationFailed();
                        }
                    }
                }));
    }

    /**
     * Nine urls come from the user's links and may throw LinkNotInJsonException, which leaves
     * handleAccount before anything is saved. The other five are fixed paths on the base url.
     */
    private static ApiUrls createApiUrls(User user) throws LinkNotInJsonException {
        String baseUrl = ServerUrlHolder.getBaseServerUrl();
        ApiUrls apiUrls = new ApiUrls();
        apiUrls.mLoginUrl = user.getLoginUrl();
        apiUrls.mLogoutUrl = user.getLogoutUrl();
        apiUrls.mRegisterUrl = user.getRegisterUrl();
        apiUrls.mRestoreUrl = user.getRestoreUrl();
        apiUrls.mGooglePurchasesUrl = user.getGooglePurchasesUrl();
        apiUrls.mGoogleSubscriptionsUrl = user.getGoogleSubscriptionUrl();
        apiUrls.mAmazonPurchasesUrl = user.getAmazonPurchasesUrl();
        apiUrls.mAmazonSubscriptionsUrl = user.getAmazonSubscriptionUrl();
        apiUrls.mGCMRegisterIdUrl = user.getGCMRegisterIdUrl();
        // Every fixed path is appended without a slash, so the base url has to end with one, e.g.
        // ".../" + "api/search".
        apiUrls.mSearchUrl = baseUrl + "api/search";
        apiUrls.mVouchersUrl = baseUrl + "api/vouchers";
        apiUrls.mConditionsUrl = baseUrl + "conditions.html";
        apiUrls.mTermsUrl = baseUrl + "terms.html";
        apiUrls.mProfileIconUrl = baseUrl + "files/logo.jpg";
        return apiUrls;
    }
}
