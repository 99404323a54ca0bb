/*
 * Holds the base server url and the api urls in static fields shared by the whole process.
 * setBaseServerUrl validates and normalises its input. The named getters go through getApiUrls and
 * then checkUrl, so they throw ApiNotInitializedException both when no ApiUrls was set and when
 * that one url inside it is null. ServerHelper calls these getters before starting each request.
 */
package com.zaltafen.server.communication;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the base server url and the api urls the server handed out.
 */
public class ServerUrlHolder {

    /**
     * Always ends in a slash once set. It stays null until the first valid setBaseServerUrl call,
     * and an invalid call leaves the previous value in place.
     */
    private static String mBaseServerUrl;

    private static ApiUrls mApiUrls;

    public static void setBaseServerUrl(String baseServerUrl) throws BaseServerUrlException {
        try {
            // A protocol that java.net.URL has no handler for already fails here as malformed.
            // Known ones such as ftp or file get through and are refused by the check below.
            String protocol = new URL(baseServerUrl).getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                throw new BaseServerUrlException("Base server url must be http(s): " + baseServerUrl);
            }
        } catch (MalformedURLException e) {
            throw new BaseServerUrlException("Base server url is malformed: " + baseServerUrl);
        }
        // Ensures exactly one trailing slash, so relative paths can be appended directly. A base
        // ending in "api" gets "api/", while one already ending in "/" is kept as it is.
        mBaseServerUrl = baseServerUrl.endsWith("/") ? baseServerUrl : baseServerUrl + "/";
    }

    public static String getBaseServerUrl() {
        return mBaseServerUrl;
    }

    public static void setApiUrls(ApiUrls apiUrls) throws ApiNotInitializedException {
        // Rejects null so that isApiUrlsSet can treat non-null as set. An ApiUrls whose fields are
        // null is still accepted, and its getters fail later in checkUrl.
        if (apiUrls == null) {
            throw new ApiNotInitializedException("The api urls are not set yet");
        }
        mApiUrls = apiUrls;
    }

    /**
     * Lets callers check for the urls without catching the exception that getApiUrls throws.
     */
    public static boolean isApiUrlsSet() {
        return mApiUrls != null;
    }

    public static ApiUrls getApiUrls() throws ApiNotInitializedException {
        if (mApiUrls == null) {
            throw new ApiNotInitializedException("The api urls are not set yet");
        }
        return mApiUrls;
    }

    public static String getLoginUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mLoginUrl, "login");
    }

    public static String getRegistrationUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mRegisterUrl, "registration");
    }

    public static String getLogoutUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mLogoutUrl, "logout");
    }

    public static String getRestoreUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mRestoreUrl, "restore");
    }

    public static String getVouchersUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mVouchersUrl, "vouchers");
    }

    public static String getGCMRegisterIdUrl() throws ApiNotInitializedException {
        // The name is used only in the error message, for example "The push_tokens url is not
        // set".
        return checkUrl(getApiUrls().mGCMRegisterIdUrl, "push_tokens");
    }

    /**
     * Turns a null url into a checked exception that names it, so callers get a message instead of
     * a later NullPointerException.
     */
    private static String checkUrl(String url, String name) throws ApiNotInitializedException {
        if (url == null) {
            throw new ApiNotInitializedException("The " + name + " url is not set");
        }
        return url;
    }
}
