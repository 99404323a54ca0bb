package com.zaltafen.server.communication.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A utility class for saving and extracting etags to and from shared preferences
 */
public class ETagCache {

    public static final String ETAG_CACHE_NAME = "etag_cache";

    private static ETagCache mInstance;

    private static SharedPreferences mPreferences;

    /**
     * Only the first call sets the preferences, and later calls are ignored whatever Context they
     * pass.
     */
    public static void instantiate(Context context) {
        if (mInstance == null) {
            mInstance = new ETagCache();
            mPreferences = context.getSharedPreferences(ETAG_CACHE_NAME, Context.MODE_PRIVATE);
        }
    }

    public boolean contains(String url) {
        return mPreferences.contains(url);
    }

    private static <T> void set(String key, T value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // The cast means only String values can be stored.
        editor.putString(key, (String) value);
        // commit writes synchronously, so the calling thread waits for the write to finish.
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String key) {
        // A url with no saved tag returns "", not null.
        return (T) mPreferences.getString(key, "");
    }

    /**
     * Saves the tag in the Shared Preferences based on the given url string
     * 
     * @param eTag
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    public static void saveETag(String url, String eTag) throws InstantiationException {
        checkInstance();
        set(url, eTag);
    }

    /**
     * Looks up for the eTag using the url
     * 
     * @param url
     * @return the etag saved or an empty SharePrefences entry
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    public static String getETag(String url) throws InstantiationException {
        checkInstance();
        return get(url);
    }

    /**
     * Checks if the instance was call before
     * 
     * @throws InstantiationException if ETagCache class was not instantiated before call
     */
    private static void checkInstance() throws InstantiationException {
        if (mInstance == null)
            throw new InstantiationException("You need to call instantiate first");
    }

    /**
     * Removes an ETag from the preferences cache for the given url
     * 
     * @param url
     */
    public static void removeETag(String url) {
        // Requires instantiate to have run first, so that mPreferences is set.
        mPreferences.edit().remove(url).commit();
    }

    /**
     * Removes all saved etags on the chace.
     */
    public static void removeAllETags() {
        mPreferences.edit().clear().commit();
    }
}
