/*
 * Gives typed getters and setters over one private preferences file, each pair sharing a fixed
 * key. instantiate must run first, since every method uses the static handle it sets. Setters use
 * commit, which writes to disk before returning, so they block the calling thread. The getters'
 * defaults decide what a fresh install sees.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.server.communication.tools.ApiUrls;

/**
 * The app's settings and account state, kept in its shared preferences.
 */
public class PreferencesHelper {

    private static final String PREFERENCES_NAME = "pmx_preferences";

    private static SharedPreferences mPreferences;

    public static void instantiate() {
        // The file name is fixed, so every call in the app reads and writes the same store.
        mPreferences = PMXApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getAuthToken() {
        return mPreferences.getString("auth_token", "");
    }

    public static void setAuthToken(String authToken) {
        mPreferences.edit().putString("auth_token", authToken).commit();
    }

    public static String getPublicUserId() {
        return mPreferences.getString("public_user_id", "");
    }

    public static void setPublicUserId(String publicUserId) {
        mPreferences.edit().putString("public_user_id", publicUserId).commit();
    }

    public static String getUserEmail() {
        return mPreferences.getString("user_email", "");
    }

    public static void setUserEmail(String email) {
        mPreferences.edit().putString("user_email", email).commit();
    }

    /**
     * False until setUserIsLoggedIn(true) is stored, so a fresh install starts logged out.
     */
    public static boolean isUserLoggedIn() {
        return mPreferences.getBoolean("user_logged_in", false);
    }

    public static void setUserIsLoggedIn(boolean isLoggedIn) {
        mPreferences.edit().putBoolean("user_logged_in", isLoggedIn).commit();
    }

    /**
     * @return the stored api urls, or null before the server handed them out
     */
    public static ApiUrls getApiUrls() {
        String json = mPreferences.getString("api_urls", null);
        // A new Gson is made per call. The stored json is the whole ApiUrls object as setApiUrls
        // wrote it.
        return json == null ? null : new Gson().fromJson(json, ApiUrls.class);
    }

    public static void setApiUrls(ApiUrls apiUrls) {
        mPreferences.edit().putString("api_urls", new Gson().toJson(apiUrls)).commit();
    }

    public static long getSelectedCategoryId() {
        // Returns 0 until a category id has been stored.
        return mPreferences.getLong("selected_category_id", 0);
    }

    public static void setSelectedCategoryId(long categoryId) {
        mPreferences.edit().putLong("selected_category_id", categoryId).commit();
    }

    public static boolean isDownloadOnlyViaWifi() {
        return mPreferences.getBoolean("download_only_via_wifi", false);
    }

    public static void setDownloadOnlyViaWifi(boolean onlyViaWifi) {
        mPreferences.edit().putBoolean("download_only_via_wifi", onlyViaWifi).commit();
    }

    public static boolean isHotzonesHighlightedEnabled() {
        // Defaults to true, unlike the other flags here, so highlighting is on until switched off.
        return mPreferences.getBoolean("hotzones_highlighting", true);
    }

    public static void setHotzonesHighlightingEnabled(boolean isEnabled) {
        mPreferences.edit().putBoolean("hotzones_highlighting", isEnabled).commit();
    }

    public static int getReaderBackgroundColor() {
        // Black until another color is stored. The value is a packed ARGB int, as
        // android.graphics.Color uses.
        return mPreferences.getInt("reader_background_color", Color.BLACK);
    }

    public static void setReaderBackgroundColor(int color) {
        mPreferences.edit().putInt("reader_background_color", color).commit();
    }

    public static int getPaymentMethodIndex() {
        return mPreferences.getInt("payment_method_index", 0);
    }

    public static void setPaymentMethodIndex(int index) {
        mPreferences.edit().putInt("payment_method_index", index).commit();
    }

    public static void setPaymentMethodChosen(boolean isChosen) {
        mPreferences.edit().putBoolean("payment_method_chosen", isChosen).commit();
    }

    public static boolean shouldUseCategorizedSubscriptions() {
        return mPreferences.getBoolean("categorized_subscriptions", false);
    }

    public static int getSessionId() {
        return mPreferences.getInt("session_id", 0);
    }

    public static void setSessionId(int sessionId) {
        mPreferences.edit().putInt("session_id", sessionId).commit();
    }

    public static long getLastReviewAskTime() {
        // Returns 0 until a time is stored. The unit is whatever the caller passes to
        // setLastReviewAskTime.
        return mPreferences.getLong("last_review_ask_time", 0);
    }

    public static void setLastReviewAskTime(long time) {
        mPreferences.edit().putLong("last_review_ask_time", time).commit();
    }

    public static boolean isAppReviewed() {
        return mPreferences.getBoolean("app_reviewed", false);
    }

    /**
     * One-way: no method here sets the flag back to false. The same holds for the two
     * opened-initial flags below.
     */
    public static void setAppReviewed() {
        mPreferences.edit().putBoolean("app_reviewed", true).commit();
    }

    public static boolean isAppOpenedInitial() {
        return mPreferences.getBoolean("app_opened_initial", false);
    }

    public static void setAppOpenedInitial() {
        mPreferences.edit().putBoolean("app_opened_initial", true).commit();
    }

    public static boolean isReaderOpenedInitial() {
        return mPreferences.getBoolean("reader_opened_initial", false);
    }

    public static void setReaderOpenedInitial() {
        mPreferences.edit().putBoolean("reader_opened_initial", true).commit();
    }

    public static String getGcmRegistrationId() {
        return mPreferences.getString("gcm_registration_id", "");
    }

    public static void setGcmRegistrationId(String registrationId) {
        mPreferences.edit().putString("gcm_registration_id", registrationId).commit();
    }

    public static int getAppVersion() {
        // Integer.MIN_VALUE when nothing is stored, so any real version number compares as
        // different.
        return mPreferences.getInt("app_version", Integer.MIN_VALUE);
    }

    public static void setAppVersion(int appVersion) {
        mPreferences.edit().putInt("app_version", appVersion).commit();
    }
}
