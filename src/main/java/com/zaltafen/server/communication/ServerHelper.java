/*
 * Keeps the process-wide request settings in static fields and sends every server call through
 * sendRequest. Call instantiate first, because it sets up ETagCache and builds the user agent.
 * Each send method looks up its url in ServerUrlHolder on the caller's thread, so an unset url
 * throws before any work starts. sendRequest then runs a JsonRequest in an AsyncTask and gives the
 * listener either the body with its status code or the caught exception, on the main thread.
 */
package com.zaltafen.server.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.requests.JsonRequest;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.io.StringReader;

import org.apache.http.HttpResponse;

/**
 * Entry point of the server communication: holds the auth token, user agent and debug mode, and sends the
 * requests off the main thread, handing each result to its listener on the main thread.
 */
public class ServerHelper {

    /**
     * Read whenever a request builds its Authorization header, for example FileDownloadRequest
     * sends "Token " followed by this value. It stays empty until setAuthToken is called.
     */
    private static String mAuthToken = "";

    /**
     * Bare default, used only until instantiate replaces it with the detailed form.
     */
    private static String mUserAgent = "PMX-Client";

    private static boolean mIsDebugMode;

    public static void instantiate(Context context) {
        ETagCache.instantiate(context);
        // Builds the form "PMX-Client/<package> (Android <release>; <model>)". With package
        // com.zaltafen.pmx_client and release 8.0, it starts "PMX-Client/com.zaltafen.pmx_client
        // (Android 8.0; ".
        mUserAgent = "PMX-Client/" + context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }

    public static void setAmazonSpecificUserAgent(Context context) {
        // Appends to whatever user agent is current, so it has to run after instantiate, which
        // would otherwise overwrite the suffix. Each call adds the suffix once more.
        mUserAgent = mUserAgent + " Amazon";
    }

    public static String getUserAgent() {
        return mUserAgent;
    }

    public static void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public static String getAuthToken() {
        return mAuthToken;
    }

    public static void setDebugMode(boolean isDebugMode) {
        mIsDebugMode = isDebugMode;
    }

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }

    public static void sendLoginUserRequest(String userJson, RequestListener<BufferedReader> listener)
            throws ApiNotInitializedException {
        // The url getter runs before any background work, so a missing api url throws
        // ApiNotInitializedException here, on the caller's thread, and the listener is never
        // called. The same holds for the other POST helpers below.
        sendRequest("POST", ServerUrlHolder.getLoginUrl(), userJson, listener);
    }

    public static void sendRegisterUserRequest(String userJson, RequestListener<BufferedReader> listener)
            throws ApiNotInitializedException {
        sendRequest("POST", ServerUrlHolder.getRegistrationUrl(), userJson, listener);
    }

    public static void sendLogoutUserRequest(String deviceJson, RequestListener<BufferedReader> listener)
            throws ApiNotInitializedException {
        sendRequest("POST", ServerUrlHolder.getLogoutUrl(), deviceJson, listener);
    }

    public static void sendRestoreRequest(String receiptsJson, RequestListener<BufferedReader> listener)
            throws ApiNotInitializedException {
        sendRequest("POST", ServerUrlHolder.getRestoreUrl(), receiptsJson, listener);
    }

    public static void sendVoucherRequest(String voucherJson, RequestListener<BufferedReader> listener)
            throws ApiNotInitializedException {
        sendRequest("POST", ServerUrlHolder.getVouchersUrl(), voucherJson, listener);
    }

    public static void sendGCMRegistrationIdRequest(String registrationIdJson, RequestListener<BufferedReader> listener)
            throws ApiNotInitializedException {
        sendRequest("POST", ServerUrlHolder.getGCMRegisterIdUrl(), registrationIdJson, listener);
    }

    /**
     * The url is used as given, without ServerUrlHolder, which is why this helper declares no
     * ApiNotInitializedException.
     */
    public static void sendSimpleGetRequest(String url, RequestListener<BufferedReader> listener) {
        sendRequest("GET", url, null, listener);
    }

    /**
     * Sends the request in the background; the body is read there and handed on as a reader.
     */
    public static void sendRequest(final String method, final String url, final String json,
            final RequestListener<BufferedReader> listener) {
        // Typed Object so that one result slot can carry either the body string or the caught
        // exception, which onPostExecute tells apart by type. It runs on the thread-pool executor,
        // so several requests can run at once instead of queueing on AsyncTask's serial default.
        new AsyncTask<Void, Void, Object>() {
            // Written in doInBackground and read in onPostExecute. AsyncTask makes fields set in
            // the background step visible to the main-thread step.
            private int mStatusCode;

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    JsonRequest request = new JsonRequest(method, url);
                    // A null json calls sendRequest with no arguments. For sendSimpleGetRequest
                    // this reaches JsonRequest's GET branch, which needs no body.
                    HttpResponse response = json == null ? request.sendRequest() : request.sendRequest(json);
                    // Copied out because onPostExecute receives only the returned object. If the
                    // send throws first, this stays 0, but that case goes to onResponseFailed
                    // anyway.
                    mStatusCode = request.mStatusCode;
                    // The whole body is read into a string here, on the background thread, so the
                    // main thread does no network reads when the listener parses it.
                    return request.getResponseAsString(response);
                } catch (Exception exception) {
                    // Any failure from building, sending or reading is returned instead of thrown.
                    // That way it reaches the listener on the main thread rather than crashing the
                    // worker.
                    return exception;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    listener.onResponseFailed((Exception) result);
                } else {
                    // The string is wrapped in a BufferedReader so listeners can parse it as a
                    // stream, and the status code goes along with it.
                    listener.onResponse(new BufferedReader(new StringReader((String) result)), mStatusCode);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
