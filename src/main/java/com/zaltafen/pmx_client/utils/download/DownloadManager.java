/*
 * Forwards download requests from the app to a bound DownloadService and relays the service's
 * results as bus events. instantiate creates the shared instance, and getInstance throws until it
 * has run. The constructor builds a Handler and binds the service. Once the connection delivers
 * the service, the service receives that Handler, which turns each message code into an event on
 * the EventBusProvider bus, and pending edition downloads resume if conditions allow. Until then,
 * and after a disconnect, mDownloadService is null, so the delegating methods do nothing, the
 * queries answer false and getDownloadingEditionIds returns an empty list.
 */
package com.zaltafen.pmx_client.utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

    /**
     * Set only by instantiate; calling instantiate again replaces it with a new manager that binds
     * the service once more.
     */
    private static DownloadManager mInstance;
    /**
     * The no-argument Handler constructor uses the looper of the constructing thread, so
     * handleMessage and the event posts run on that thread.
     */
    private Handler mHandler;
    private ServiceConnection mServiceConnection;
    /**
     * Null before onServiceConnected and after onServiceDisconnected, which is why most delegating
     * methods check it first.
     */
    private DownloadService mDownloadService;

    /**
     * Must run before getInstance, and PMXApplication.getInstance() must already be usable because
     * construction binds the service.
     */
    public static void instantiate() {
        mInstance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("You need to instantiate the DownloadManager first - call DownloadManager.instantiate()");
        }

        return mInstance;
    }

    public DownloadManager() {
        // The Handler is created before binding so it already exists when onServiceConnected hands
        // it to the service.
        initHandler();
        setUpServiceConnection();
    }

    private void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                // message.what selects the event and message.obj carries its payload, whose type
                // depends on the code: an Edition, a DownloadCallable, a Long edition id, a String
                // or nothing; unlisted codes are ignored.
                switch (message.what) {
                    case DownloadService.MESSAGE_EDITION_DID_NOT_CHANGE:
                        EventBusProvider.getInstance().post(new EditionDidNotChangeEvent((Edition) message.obj));
                        break;
                    case DownloadService.MESSAGE_EDITION_PARSED:
                        EventBusProvider.getInstance().post(new EditionParsedEvent((Edition) message.obj));
                        break;
                    case DownloadService.MESSAGE_EDITION_PERSISTING_FAILED:
                        EventBusProvider.getInstance().post(new EditionPersistingFailedEvent());
                        break;
                    case DownloadService.MESSAGE_PAGE_THUMBNAIL_CREATED:
                        EventBusProvider.getInstance().post(new PageThumbnailCreatedEvent((DownloadCallable) message.obj));
                        break;
                    case DownloadService.MESSAGE_PAGE_DOWNLOADED:
                        EventBusProvider.getInstance().post(new PageDownloadedEvent((DownloadCallable) message.obj));
                        break;
                    case DownloadService.MESSAGE_WIDGET_DOWNLOADED:
                        EventBusProvider.getInstance().post(new WidgetDownloadedEvent((DownloadCallable) message.obj));
                        break;
                    case DownloadService.MESSAGE_PAGE_DOWNLOAD_FAILED:
                        EventBusProvider.getInstance().post(new PageDownloadFailedEvent((DownloadCallable) message.obj));
                        break;
                    case DownloadService.MESSAGE_WIDGET_DOWNLOAD_FAILED:
                        EventBusProvider.getInstance().post(new WidgetDownloadFailedEvent((DownloadCallable) message.obj));
                        break;
                    case DownloadService.MESSAGE_EDITION_DOWNLOAD_FINISHED:
                        EventBusProvider.getInstance().post(new EditionDownloadFinishedEvent((Long) message.obj));
                        break;
                    case DownloadService.MESSAGE_EDITION_REQUEST_FAILED:
                        EventBusProvider.getInstance().post(new EditionRequestFailedEvent((String) message.obj));
                        break;
                }
            }
        };
    }

    private void setUpServiceConnection() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mDownloadService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast requires the binder to be a DownloadService.DownloadServiceBinder,
                // which gives direct access to the service object.
                DownloadService.DownloadServiceBinder serviceBinder = (DownloadService.DownloadServiceBinder) binder;
                mDownloadService = serviceBinder.getService();
                // The Handler is set before downloads resume, so messages from the resumed work
                // have somewhere to go.
                mDownloadService.setHandler(mHandler);
                handleExecuteEditionDownloadsAsync();
            }
        };

        // Binding is asynchronous, so right after construction mDownloadService is still null and
        // early requests are dropped.
        bindDownloadService();
    }

    private void bindDownloadService() {
        final Context context = PMXApplication.getInstance().getApplicationContext();
        final Intent serviceIntent = new Intent(context, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the application context ties the
        // binding to the app rather than to a screen.
        context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void handleExecuteEditionDownloadsAsync() {
        if (shouldExecuteRemainingDownloads()) {
            executeRemainingEditionDownloadsAsync();
        }
    }

    /**
     * Resumes only when a network is up, no edition download is already in progress in the service
     * and the Wi-Fi rule allows it.
     */
    private boolean shouldExecuteRemainingDownloads() {
        return NetworkHelper.isNetworkAvailable() && !mDownloadService.areEditionDownloadsInProgress() && isDownloadAllowed();
    }

    /**
     * True on Wi-Fi, or on any connection when the Wi-Fi-only preference is off; mobile data with
     * that preference on gives false.
     */
    public boolean isDownloadAllowed() {
        return (NetworkHelper.isConnectedToWifi() || !PreferencesHelper.isDownloadOnlyViaWifi());
    }

    private void executeRemainingEditionDownloadsAsync() {
        final AsyncTask<Void, Void, Void> asyncDownloadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // These three calls run in this order on a background thread: persisting is
                // switched off, remaining downloads are set up, then the first is started.
                mDownloadService.setPersistingEnabled(false);
                mDownloadService.initRemainingEditionDownloads();
                mDownloadService.handleDownloadOfFirstInitializedEdition();
                return null;
            }
        };

        Utils.executeBackgroundTask(asyncDownloadTask);
    }

    /**
     * Without a network nothing is downloaded, but the edition is still made the active one in the
     * service.
     */
    public void startEditionDownloadAsyncIfNetwork(Cover cover) {
        if (NetworkHelper.isNetworkAvailable()) {
            startEditionDownloadAsync(cover);
        } else {
            setActiveEditionId(cover);
        }
    }

    private void setActiveEditionId(Cover cover) {
        if (mDownloadService != null) {
            mDownloadService.setActiveEditionId(cover.mEditionId);
        }
    }

    /**
     * A request made before the service connects is dropped, not queued.
     */
    private void startEditionDownloadAsync(Cover cover) {
        if (mDownloadService != null) {
            mDownloadService.startEditionDownloadAsync(cover);
        }
    }

    /**
     * False both when the edition is not running and when the service is not bound.
     */
    public boolean isDownloadRunning(long editionId) {
        return mDownloadService != null && mDownloadService.isDownloadRunning(editionId);
    }

    public boolean isDownloadInQueue(long editionId) {
        return mDownloadService != null && mDownloadService.isDownloadInQueue(editionId);
    }

    public void setPageToHighPriority(long pageId) {
        if (mDownloadService != null) {
            mDownloadService.setPageCallableToHighPriority(pageId);
        }
    }

    /**
     * Unlike downloadSeparateWidgetAsync, no callback is made when this background task ends.
     */
    public void downloadSeperatePageAsync(final Page page) {
        final AsyncTask<Void, Void, Void> asyncDownloadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                downloadSeperatePage(page);
                return null;
            }
        };

        Utils.executeBackgroundTask(asyncDownloadTask);
    }

    private void downloadSeperatePage(Page page) {
        if (mDownloadService != null) {
            mDownloadService.downloadSeparatePage(page);
        }
    }

    /**
     * The listener, if not null, runs on the main thread after the background call returns, even
     * when the service was not bound and nothing was downloaded.
     */
    public void downloadSeparateWidgetAsync(final Widget widget, final DownloadListener listener) {
        final AsyncTask<Void, Void, Void> asyncDownloadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                downloadSeparateWidget(widget);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onWidgetDownloaded(widget);
                }
            }
        };

        Utils.executeBackgroundTask(asyncDownloadTask);
    }

    private void downloadSeparateWidget(Widget widget) {
        if (mDownloadService != null) {
            mDownloadService.downloadSeparateWidget(widget);
        }
    }

    public void cancelEditionDownload(long editionId) {
        if (mDownloadService != null) {
            mDownloadService.cancelEditionDownload(editionId);
        }
    }

    public void cancelEditionUpdaterIfRunning() {
        if (mDownloadService != null) {
            mDownloadService.cancelEditionUpdaterIfRunning();
        }
    }

    /**
     * The null check happens inside the background task, so a service that disconnects before the
     * task runs is skipped.
     */
    public void handleInternetReconnection() {
        final AsyncTask<Void, Void, Void> asyncHandlingTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (mDownloadService != null) {
                    mDownloadService.handleInternetReconnection();
                }
                return null;
            }
        };

        Utils.executeBackgroundTask(asyncHandlingTask);
    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        if (mDownloadService != null) {
            mDownloadService.setPersistingEnabled(isPersistingEnabled);
        }
    }

    /**
     * An empty list means either no service or no downloads; in the first case a new list is built
     * on each call.
     */
    public List<Long> getDownloadingEditionIds() {
        if (mDownloadService != null) {
            return mDownloadService.getDownloadingEditionIds();
        }

        return new ArrayList<>();
    }
}
