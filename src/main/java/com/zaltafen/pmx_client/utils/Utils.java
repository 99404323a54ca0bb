package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.GCMRegistrationId;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Java Class Utils: 
 * 
 * Methods commonly used
 */
public class Utils {
    
    public static final String LOG_TAG = Utils.class.getSimpleName();
    public static final String UNKNOWN = "unknown";
    public static final String PLAYSTORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
    public static final String AMAZONSTORE_URL_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
	public static final String MIME_TEXT_HTML = "text/html";
	
	/** MilliSec in 1 Day */
	private static final long ONE_DAY_IN_MILLISEC = 24 * 60 * 60 * 1000L;
    
    /**
     * Launch a valid url in an external browser.
     * @param context
     * @param url
     */
    public static void openExternalBrowser(Context context, String url) {
        // Invalid URLs are ignored without any feedback.
        if (URLUtil.isValidUrl(url)) {
            Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Setting activity flags to send this user back to the activity that
            // opened the browser
            openBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed when context is not an Activity; startActivity from such a
            // context fails without it.
            openBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openBrowser);
        }
    }


    /**
     * This method executes AsyncTasks on a higher priority background thread pool. AsyncTask is unable
     * to change the task's thread because its SerialExecutor serializes requests to the executer.
     * In order to execute tasks on the ThreadPoolExecutor, the executeOnExecutor API is used and provided
     * with the predefined Executer.
     * 
     * @param task
     *            this is the AsyncTask that will be executed
     * @param params
     *            these parameters are the ones that are commonly provided to a regular AsyncTask#execute method
     */
    public static <Params, Progress, Result> void executeBackgroundTask(AsyncTask<Params, Progress, Result> task,
            Params... params) {
        try {
            // The cast relies on the platform's shared pool being a ThreadPoolExecutor.
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // This raises the core size of the pool shared by every AsyncTask in the process, not
            // just this task.
            tpe.setCorePoolSize(tpe.getMaximumPoolSize());
            if (params != null && params.length > 0) {
                task.executeOnExecutor(tpe, params);
            } else {
                // With no params, doInBackground receives a null array, not an empty one.
                task.executeOnExecutor(tpe, null);
            }
        } catch (RejectedExecutionException e) {
            Log.e(LOG_TAG, "Exception while execute BackgroundTask: " + e);
        }
    }

	/**
	 * Formats date to a string representation
	 * 
	 * @param date  That has to be formatted
	 * @return String representation of date
	 * @throws InvalidObjectException when something is wrong
	 *  like a null object or null string
	 */
	public static String formatDate(Date date) throws InvalidObjectException {
        validateObject(date);
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. Output
        // is dd.MM.yyyy in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        return df.format(date);
    }

    /**
     * Checks whether a given object is null or not
     * 
     * @param object  That will be check
     * @throws InvalidObjectException when something is wrong
     *  like a null object or null string
     */
    public static void validateObject(Object object) throws InvalidObjectException {
        if (object == null) {
            throw new InvalidObjectException("The object to work with is null");
        }
    }
    
    public static String formatPrice(String value, String currencyCode) throws InvalidObjectException {
        validateObject(currencyCode);
        validateObject(value);
        // Example: "9.99" and "EUR" give "9.99 EUR".
        return value + " " + currencyCode;
    }

	/**
	 * Extracts a filename from an url.
	 * Used to name the file in which an image is stored.
	 * @param url			the url, string containing image's location
	 * @return string containing file name
	 */
	public static String extractFileName(String url) throws FileNameExtractionException{
		if (TextUtils.isEmpty(url)) {
		    throw new FileNameExtractionException("url is empty");
		}
		int leftIndex = url.lastIndexOf("/");
		int size = url.length();
		validateIndex(leftIndex, size);
		return url.substring(leftIndex+1, size);
	}
	
	private static void validateIndex(int i, int size) throws FileNameExtractionException {
	    if (i < 0 || i > size) {
	        throw new FileNameExtractionException("index is < 0");
	    }
	}

	/**
	 * Extract file type from an url
	 * @param url
	 * @return string containing type of the content
	 */
	public static String extractFileSuffix(String url) throws FileNameExtractionException {
	    if (TextUtils.isEmpty(url) || !url.contains(".")) return "";
		int rightIndex = getSuffixEnd(url);
		// The suffix's dot is the last one before the query, so dots in the query are skipped.
		int leftIndex = url.lastIndexOf(".", rightIndex);
		int size = url.length();
		validateIndex(leftIndex, size);
        validateIndex(rightIndex, size);
		String suffix = url.substring(leftIndex, rightIndex);
		validateSuffix(suffix);
		return suffix;
	}
	private static int getSuffixEnd(String url) {
	    // The suffix ends at the last "?", so "a.jpg?x=1" yields ".jpg".
	    return (url.contains("?")) ? url.lastIndexOf("?") : url.length();
	}
	
	private static void validateSuffix(String suffix) throws FileNameExtractionException{
	    // The comparison is exact and case-sensitive: ".JPG" and ".png" are rejected.
	    if (!(suffix.equals(".jpg") || suffix.equals(".jpeg") || suffix.equals(".mp3") || suffix.equals(".mp4") || suffix.equals(".zip"))) {
	        throw new FileNameExtractionException("suffix is invalid");
	    }
	}

    /**
     * Post Device Registration ID to pmx-server
     * 
     * @param context 
     * @param registrationId	The registration Id that identifies the user's device when receiving push
     */
    public static void postGCMRegistrationIdToServer(final Context context, final String registrationId) {
        GCMRegistrationId gcmRegistrationId = new GCMRegistrationId(registrationId);
        String GCMRegistrationIdJsonString = gcmRegistrationId.toJSONString();
        trySendGCMRegistrationIdRequest(context, registrationId, GCMRegistrationIdJsonString);
    }

    private static void trySendGCMRegistrationIdRequest(final Context context, final String registrationId,
            String GCMRegistrationIdJsonString) {
        try {
            sendGCMRegistrationIdRequest(context, registrationId, GCMRegistrationIdJsonString);
        } catch (ApiNotInitializedException apiException) {
            // Toaster must already be instantiated, or this toast has no context.
            Toaster.toastLong(context.getString(R.string.toast_error_missing_url,
                    "GCMRegistrationUrl"));
        }
    }

    private static void sendGCMRegistrationIdRequest(final Context context, final String registrationId,
            String GCMRegistrationIdJsonString)
                    throws ApiNotInitializedException {
        ServerHelper.sendGCMRegistrationIdRequest(GCMRegistrationIdJsonString, new RequestListener<BufferedReader>() {

            @Override
            public void onResponse(BufferedReader responseReader, int statusCode) {
                DebugLogger.d(" :: GCMRegistration :: RegisterGCM POST to server success");
                // Hold on to the registration Id for later use.
                // Also hold the version code of this version of the app to avoid re-registering each time the app is
                // restarted.
                PreferencesHelper.setAppVersion(Utils.getAppVersion(context));
                PreferencesHelper.setGcmRegistrationId(registrationId);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                DebugLogger.w(" :: GCMRegistration :: RegisterGCM POST to server failed - " + exception.getMessage());
            }
        });
    }

    /**
     * Side effect: on a mismatch the current version is saved, so this returns true only once per
     * version change.
     */
    public static boolean isApplicationUpdated(Context context) {
        int registeredVersion = PreferencesHelper.getAppVersion();
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            PreferencesHelper.setAppVersion(currentVersion);
            return true;
        }
        return false;
    }

    public static boolean isCollectionEmpty(Collection collection) {
        // Null counts as empty.
        return (collection == null) ? true : collection.isEmpty();
    }


    public static boolean isDeviceInPortrait() {
        // Both checks are false for undefined or square configurations.
        return PMXApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDeviceInLandscape() {
        return PMXApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    /**
     * Sorts a List by the element's id's.
     * The list should contain class elements that extend AbstractDataObject so that it is possible to retrieve their id's
     * 
     * @param ascending Whether the sort should be with ascending or descending order
     */
    public static <DataObject extends AbstractDataObject> List<DataObject> sortById(List<DataObject> data, final boolean ascending) {
        if (data != null) {
            Collections.sort(data, new Comparator<DataObject>() {
                @Override
                public int compare(DataObject lhs, DataObject rhs) {

                    // Ids are cast to int and subtracted. Example: ids 5 and 3 ascending give 2,
                    // so 3 sorts first. The list is sorted in place and returned; null comes back
                    // as null.
                    return (ascending) ? (int) lhs.getId() - (int) rhs.getId() : (int) rhs.getId() - (int) lhs.getId();
                }
            });
        }
        return data;
    }
    
    public static boolean equals(String first, String second) {
        // Two nulls are not equal here.
        return (first != null && second != null && first.equals(second));
    }

    public static String tryGetAppVersionName() {
        String appVersionName;
        try {
            appVersionName = getAppVersionName();
        } catch (PackageManager.NameNotFoundException appVersionNameNotFoundException) {
            Log.e(LOG_TAG, ":: tryGetAppVersionName ::", appVersionNameNotFoundException);
            // Callers receive "unknown" instead of an exception.
            appVersionName = UNKNOWN;
        }
        return appVersionName;
    }
    
    private static String getAppVersionName() throws PackageManager.NameNotFoundException {
        Context context = PMXApplication.getInstance().getApplicationContext();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionName;
    }
    
   
    public static long getReviewIntervalInMilliSec() {
        int reviewIntervalInDays = Branding.getInteger("review_interval_in_days").intValue();
        // Long times int stays long. Example: 7 days gives 604,800,000 ms, while 30 days
        // (2,592,000,000) would already overflow an int.
        return ONE_DAY_IN_MILLISEC * reviewIntervalInDays;
    }

    /**
     * Creates a play-store or amazon-store url depending on the branding flag for the Amazon app store.
     * 
     * @return The store url with the current package appended as parameter
     */
    public static String getStoreUrl() {
        String packageName = PMXApplication.getInstance().getPackageName();
        // The branding flag picks the prefix; the package name is appended as the id parameter.
        String storeUrlPrefix = Branding.isAmazonAppStore() ? AMAZONSTORE_URL_PREFIX : PLAYSTORE_URL_PREFIX;
        return storeUrlPrefix + packageName;
    }
    
	public static boolean isMailClientInstalled(final Context context) {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType(MIME_TEXT_HTML);
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> emailApps = pm.queryIntentActivities(emailIntent, 0);
		// Any activity that accepts ACTION_SEND with text/html counts, not only mail apps.
		return emailApps.size() > 0;
	}

    /**
     * Get app version code.
     * 
     * @return the current version code that is used to track the app versions in the dashboard.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
