/*
 * The application class used in tests. It builds the app's DownloadService and registers its
 * binder with Robolectric under the service's component name before the normal startup runs, so a
 * bindService call for that component connects to this instance.
 */
package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.zaltafen.pmx_client.utils.download.DownloadService;

import org.robolectric.Robolectric;

/**
 * The host's part: Android would bind the app's own DownloadService; Robolectric needs its binder handed over.
 */
public class HostedPMXApplication extends PMXApplication {

    @Override
    public void onCreate() {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Binder that Robolectric hands to anyone binding to this component name.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, DownloadService.class),
                service.onBind(new Intent(this, DownloadService.class)));
        // Called after the registration, so a bind made during PMXApplication's own onCreate
        // already finds the service.
        super.onCreate();
    }
}
