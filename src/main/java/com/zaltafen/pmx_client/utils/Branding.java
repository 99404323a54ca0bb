/*
 * Looks up branding values by resource name in the app's own package at run time. Boolean lookups
 * check a private preferences file of overrides first, so setBoolean can change a flag without
 * touching the resources. instantiate must run before any getter, since every method uses the
 * static context and preferences it sets.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

/**
 * Reads the app's branding from the resource file res/values/branding.xml; booleans may be overridden through
 * {@link #setBoolean(String, boolean)} (kept in their own preferences).
 */
public class Branding {

    private static final String OVERRIDES_NAME = "branding_overrides";

    private static Context mContext;

    private static SharedPreferences mOverrides;

    public static void instantiate(Context context) {
        // The application context is kept, so the static field never holds on to an Activity.
        mContext = context.getApplicationContext();
        mOverrides = mContext.getSharedPreferences(OVERRIDES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        // An override wins even when it is false. contains is needed because getBoolean with a
        // false default could not tell a stored false from no override.
        if (mOverrides.contains(key)) {
            return mOverrides.getBoolean(key, false);
        }
        return getResources().getBoolean(getIdentifier(key, "bool"));
    }

    public static void setBoolean(String key, boolean value) {
        // commit writes before returning, so the next getBoolean sees the new value.
        mOverrides.edit().putBoolean(key, value).commit();
    }

    public static String getString(String key) {
        return getResources().getString(getIdentifier(key, "string"));
    }

    public static Integer getInteger(String key) {
        return getResources().getInteger(getIdentifier(key, "integer"));
    }

    public static int getVisibilityForBoolean(String key) {
        return getBoolean(key) ? View.VISIBLE : View.GONE;
    }

    /**
     * Both flags must be true for VISIBLE. The second key is not read when the first is false.
     */
    public static int getVisibilityForBooleanAnd(String firstKey, String secondKey) {
        return getBoolean(firstKey) && getBoolean(secondKey) ? View.VISIBLE : View.GONE;
    }

    public static boolean isAmazonAppStore() {
        return getBoolean("amazon_app_store_enabled");
    }

    public static boolean isDebug() {
        return getBoolean("debug_enabled");
    }

    public static String getFlurryKey() {
        return getString("flurry_key");
    }

    private static Resources getResources() {
        return mContext.getResources();
    }

    /**
     * Resolves a key and a type such as bool to a resource id. getIdentifier answers 0 for an
     * unknown name, and that is turned into NotFoundException naming the type and key, so a
     * missing branding entry fails at the lookup instead of later.
     */
    private static int getIdentifier(String key, String type) {
        int id = getResources().getIdentifier(key, type, mContext.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("No branding " + type + " " + key);
        }
        return id;
    }
}
