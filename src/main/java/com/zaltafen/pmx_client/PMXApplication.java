/*
 * Sets up app-wide helpers when the process starts and exposes the application context and display
 * metrics statically. onCreate stores the instance first, then brings up the toaster, database,
 * downloads, branding, preferences, server communication, analytics and crash handler in that
 * order. Branding and PreferencesHelper are instantiated before initServerCommunication and
 * initFlurry, which read the base URL, store flags, auth token, debug flag and analytics key from
 * them.
 */
package com.zaltafen.pmx_client;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.crashreport.ExceptionHandler;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

public class PMXApplication extends Application {
    private static final String LOG_TAG = PMXApplication.class.getSimpleName();
    private static Application mApplication;
    private static DisplayMetrics mDisplayMetrics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so getInstance returns this context to every call made after
        // this point.
        mApplication = this;
        Toaster.instantiate(this);
        DatabaseAdapter.getInstance();
        DownloadManager.instantiate();
        Branding.instantiate(this);
        PreferencesHelper.instantiate();
        initServerCommunication();
        initFlurry();
        ExceptionHandler.register();
    }

    private void initServerCommunication() {
        // A rejected base URL is only logged; helper setup below carries on regardless.
        trySetBaseServerUrl();
        ServerHelper.instantiate(this);

        if (Branding.isAmazonAppStore())
            ServerHelper.setAmazonSpecificUserAgent(this);

        // Restores the saved auth token so requests after a restart are sent with it.
        ServerHelper.setAuthToken(PreferencesHelper.getAuthToken());
        ServerHelper.setDebugMode(Branding.isDebug());
    }

    private void trySetBaseServerUrl() {
        try {
            ServerUrlHolder.setBaseServerUrl(Branding.getString("base_url"));
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    private void initFlurry() {
        FlurryAgent.onStartSession(this, Branding.getFlurryKey());
        // 300000 ms is five minutes.
        FlurryAgent.setContinueSessionMillis(300000L);
        FlurryHelper.logEvent("open_application");
        // The session is opened only long enough to record the open event, then ended at once.
        FlurryAgent.onEndSession(this);
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Fetched from resources on the first call and cached; later calls return the same object.
        if (mDisplayMetrics == null) {
            mDisplayMetrics = getInstance().getResources().getDisplayMetrics();
        }
        return mDisplayMetrics;
    }

    public static Context getInstance() {
        return mApplication;
    }
}
