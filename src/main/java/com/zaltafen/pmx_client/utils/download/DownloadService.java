/*
 * Bound service that, for a cover, fetches the edition json on a single updater thread, prepares
 * the edition and optionally stores it, then builds a per-edition queue of missing page, thumbnail
 * and widget files. A single download thread drains the queues head first and reports each result
 * to the Handler set through setHandler. That Handler must be set before any work starts, since
 * sendMessage uses it unchecked. Queue contents, the current download and the worker flag are
 * shared between threads under the mEditionQueues lock, while the updater future is guarded by the
 * service's own lock. A connectivity receiver, registered for the service's lifetime, tells
 * DownloadManager when the network returns.
 */
package com.zaltafen.pmx_client.utils.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.requests.JsonRequest;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.StatusCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;

/**
 * Bound service that requests editions and downloads their files on background threads. Each
 * edition has its own queue; the queue at the head is worked off one file at a time, and results
 * go to DownloadManager's Handler as messages 1000 to 1009.
 */
public class DownloadService extends Service {

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * Message what codes. obj is the Edition for 1000 and 1001, null for 1002, the
     * DownloadCallable for 1003 to 1007, the edition id for 1008, and the exception message for
     * 1009.
     */
    public static final int MESSAGE_EDITION_DID_NOT_CHANGE = 1000;
    public static final int MESSAGE_EDITION_PARSED = 1001;
    public static final int MESSAGE_EDITION_PERSISTING_FAILED = 1002;
    public static final int MESSAGE_PAGE_THUMBNAIL_CREATED = 1003;
    public static final int MESSAGE_PAGE_DOWNLOADED = 1004;
    public static final int MESSAGE_WIDGET_DOWNLOADED = 1005;
    public static final int MESSAGE_PAGE_DOWNLOAD_FAILED = 1006;
    public static final int MESSAGE_WIDGET_DOWNLOAD_FAILED = 1007;
    public static final int MESSAGE_EDITION_DOWNLOAD_FINISHED = 1008;
    public static final int MESSAGE_EDITION_REQUEST_FAILED = 1009;

    /**
     * Gives the binding DownloadManager the service itself.
     */
    public class DownloadServiceBinder extends Binder {

        /**
         * Local binder: callers in the same process get the service object itself and call its
         * methods directly.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * The pending downloads of one edition. An edition with a failed download does not report
     * itself finished.
     */
    private static class EditionQueue {

        private final long mEditionId;
        /**
         * poll takes from the front, so the front is always worked off next.
         */
        private final LinkedList<DownloadCallable> mCallables = new LinkedList<>();
        /**
         * Set once any page or widget download of this edition fails. It is read when the emptied
         * queue is removed, to decide whether MESSAGE_EDITION_DOWNLOAD_FINISHED is sent.
         */
        private boolean mHasFailures;

        private EditionQueue(long editionId) {
            mEditionId = editionId;
        }

        /**
         * High priority downloads go before all others.
         */
        private void add(DownloadCallable callable) {
            // Several high priority adds end up in reverse order, with the last one added first.
            // setPageCallableToHighPriority relies on this.
            if (callable.isHighPriority()) {
                mCallables.addFirst(callable);
            } else {
                mCallables.addLast(callable);
            }
        }
    }

    private final IBinder mBinder = new DownloadServiceBinder();
    /**
     * Two separate single threads. A new edition request need not wait behind running downloads,
     * and file downloads always run one at a time.
     */
    private final ExecutorService mUpdaterExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService mDownloadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Guarded by itself, like mCurrentCallable and mIsWorkerRunning.
     */
    private final List<EditionQueue> mEditionQueues = new ArrayList<>();
    /**
     * The download running right now. It is kept so cancelEditionDownload can stop it.
     */
    private DownloadCallable mCurrentCallable;
    /**
     * True from the moment startDownloadsIfNeeded claims the worker until takeNextCallable finds
     * no queue left. It prevents a second worker loop from starting.
     */
    private boolean mIsWorkerRunning;

    private Handler mHandler;
    private Future<?> mUpdaterFuture;
    /**
     * Id of the edition the updater is requesting, or 0. cancelEditionDownload reads it without
     * any lock.
     */
    private volatile long mUpdatingEditionId;
    private volatile long mActiveEditionId;
    /**
     * When false, parsed editions are reported and their files queued but not stored, and a
     * reconnection does not request the active edition again.
     */
    private volatile boolean mIsPersistingEnabled;

    /**
     * Hands a regained connection to DownloadManager, which resumes the downloads.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION also arrives when the connection is lost, so only a change that
            // leaves the network available is passed on.
            if (NetworkHelper.isNetworkAvailable()) {
                DownloadManager.getInstance().handleInternetReconnection();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life and unregistered in onDestroy. Without a handler
        // argument, onReceive runs on the main thread.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectivityReceiver);
        // shutdownNow interrupts a running request or download and drops any tasks still waiting
        // on either executor.
        mUpdaterExecutor.shutdownNow();
        mDownloadExecutor.shutdownNow();
        super.onDestroy();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        mIsPersistingEnabled = isPersistingEnabled;
    }

    public void setActiveEditionId(long editionId) {
        mActiveEditionId = editionId;
    }

    private void sendMessage(int what, Object obj) {
        // The message is delivered on the Handler's thread, not on the updater or download thread
        // that sends it.
        mHandler.obtainMessage(what, obj).sendToTarget();
    }

    /*
     * Edition updater
     */

    /**
     * Requests the edition in the background; a running request is cancelled first.
     */
    public synchronized void startEditionDownloadAsync(final Cover cover) {
        // Set first, so a reconnection refers to this edition even if the request below fails.
        mActiveEditionId = cover.mEditionId;
        // Interrupts any running request. Its updateEdition then returns at the next isCancelled
        // check, and its finally block still runs.
        cancelEditionUpdaterIfRunning();
        mUpdatingEditionId = cover.mEditionId;
        // Runs on the single updater thread, so a cancelled request that is still winding down
        // finishes before this one starts.
        mUpdaterFuture = mUpdaterExecutor.submit(new Runnable() {

            @Override
            public void run() {
                updateEdition(cover);
            }
        });
    }

    public synchronized void cancelEditionUpdaterIfRunning() {
        if (mUpdaterFuture != null) {
            // cancel(true) only interrupts the updater thread. A request already inside
            // sendRequest may still finish, and updateEdition notices the interrupt only at its
            // isCancelled checks. mUpdaterFuture is never cleared when a request completes, so
            // this also runs for finished requests; it is then harmless and resets
            // mUpdatingEditionId.
            mUpdaterFuture.cancel(true);
            mUpdaterFuture = null;
            mUpdatingEditionId = 0;
        }
    }

    /**
     * Any way out without a stored edition drops the ETags, so the next request gets the
     * edition again.
     */
    private void updateEdition(Cover cover) {
        // Slot 0 holds the cover's request url, and requestEdition fills slot 1 with the json url,
        // so the finally block can drop the ETags of both.
        String[] editionUrls = new String[]{cover.mEditionRequestUrl, null};
        boolean isStored = false;
        try {
            Edition edition = requestEdition(editionUrls);
            // Checked right after the request, so an interrupted update sends no message. isStored
            // stays false, and the ETags are dropped.
            if (isCancelled()) {
                return;
            }

            // Null means a 304 answer, so the server's copy is unchanged. The edition is then
            // loaded from the database and counts as stored.
            if (edition == null) {
                edition = DatabaseHelper.getEdition(cover.mEditionId);
                isStored = true;
                sendMessage(MESSAGE_EDITION_DID_NOT_CHANGE, edition);
            } else {
                prepareEdition(edition);
                // Without persisting, the edition is still reported and its files queued, but
                // isStored stays false. The ETags are then dropped, and the next request fetches
                // the edition in full.
                if (mIsPersistingEnabled) {
                    if (!tryPersistEdition(edition)) {
                        sendMessage(MESSAGE_EDITION_PERSISTING_FAILED, null);
                        // Returns before any file is queued. The finally block drops the ETags, so
                        // the next attempt does not get a 304.
                        return;
                    }
                    isStored = true;
                }
                sendMessage(MESSAGE_EDITION_PARSED, edition);
            }

            // A cancel that arrives between parsing and queueing skips the downloads, but the
            // message above has already been sent.
            if (!isCancelled()) {
                // The edition folder is created here. initRemainingEditionDownloads later takes
                // the folder's existence as the sign that this edition's download was started.
                new File(FileHelper.getPathToEdition(edition.mId)).mkdirs();
                queueEditionDownloads(edition);
                startDownloadsIfNeeded();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: updateEdition ::" + e, e);
            // Request, parse and database errors all end here. The exception message sent along
            // may be null.
            sendMessage(MESSAGE_EDITION_REQUEST_FAILED, e.getMessage());
        } finally {
            if (!isStored) {
                removeETags(editionUrls);
            }
        }
    }

    private void removeETags(String[] urls) {
        for (String url : urls) {
            if (url != null) {
                ETagCache.removeETag(url);
            }
        }
    }

    private boolean isCancelled() {
        // isInterrupted reads the flag without clearing it, so later checks still see it.
        return Thread.currentThread().isInterrupted();
    }

    /**
     * The cover's request url answers with the url of the edition's json. Returns null when
     * either answers 304 Not Modified. The json url is written into editionUrls[1].
     */
    private Edition requestEdition(String[] editionUrls) throws Exception {
        JsonRequest downloadUrlRequest = new JsonRequest("GET", editionUrls[0]);
        HttpResponse response = downloadUrlRequest.sendRequest();
        // A 304 at the first step leaves editionUrls[1] null, so only the first url's ETag can be
        // dropped later.
        if (downloadUrlRequest.mStatusCode == StatusCode.STATUS_CODE_304) {
            return null;
        }
        editionUrls[1] = GsonHelper.parseEditionDownloadUrlFromReader(downloadUrlRequest.getResponseReader(response));

        JsonRequest editionRequest = new JsonRequest("GET", editionUrls[1]);
        response = editionRequest.sendRequest();
        if (editionRequest.mStatusCode == StatusCode.STATUS_CODE_304) {
            return null;
        }
        // The parsed edition lacks the links between pages, widgets and edition that
        // prepareEdition sets.
        return GsonHelper.parseEditionFromReader(editionRequest.getResponseReader(response));
    }

    /**
     * Sets what the json leaves out: pages in position order get their list index and edition,
     * widgets their page and edition id, and widgets already on disk their local file path.
     */
    private void prepareEdition(Edition edition) {
        List<Page> pages = edition.getPages();
        // Sorts by mPosition ascending: for positions 3 and 1 the comparator gives 2, so the page
        // at position 1 comes first.
        Collections.sort(pages, new Comparator<Page>() {

            @Override
            public int compare(Page lhs, Page rhs) {
                return lhs.mPosition - rhs.mPosition;
            }
        });

        for (int index = 0; index < pages.size(); index++) {
            Page page = pages.get(index);
            // mIndex is the 0-based place after sorting and may differ from mPosition. For
            // example, positions 2, 5 and 9 get indexes 0, 1 and 2.
            page.mIndex = index;
            page.setEdition(edition);
            for (Widget widget : page.getWidgets()) {
                widget.setEditionId(edition.mId);
                widget.setPage(page);
                if (widget.isDownloadableWidget()) {
                    trySetLocalFilePathIfOnDisk(widget);
                }
            }
        }
        edition.setPages(pages);
    }

    private void trySetLocalFilePathIfOnDisk(Widget widget) {
        try {
            String path = FileHelper.getPathToWidget(widget);
            if (FileHelper.isExisting(path)) {
                widget.setLocalFilePath(path);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetLocalFilePathIfOnDisk ::" + e, e);
        }
    }

    private boolean tryPersistEdition(Edition edition) {
        try {
            DatabaseHelper.persistEdition(edition);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistEdition ::" + e, e);
            return false;
        }
    }

    /*
     * Edition queues
     */

    /**
     * Queues the files of the edition that are not on disk yet, each page image followed by its
     * thumbnail, then the downloadable widgets. The new queue replaces an older one of the
     * edition and goes to the head, so it is worked off next.
     */
    private void queueEditionDownloads(Edition edition) throws Exception {
        // Built outside the lock, because checking files on disk can take time. Only the swap of
        // queues happens under the lock.
        EditionQueue queue = createEditionQueue(edition);
        synchronized (mEditionQueues) {
            // An older queue of the same edition is dropped first, so an edition never has two
            // queues. A download from the old queue that is already running carries on.
            removeEditionQueue(edition.mId);
            // An edition with nothing missing gets no queue, so no
            // MESSAGE_EDITION_DOWNLOAD_FINISHED is sent for it.
            if (!queue.mCallables.isEmpty()) {
                mEditionQueues.add(0, queue);
            }
        }
    }

    private EditionQueue createEditionQueue(Edition edition) throws Exception {
        EditionQueue queue = new EditionQueue(edition.mId);
        for (Page page : edition.getPages()) {
            // Image and thumbnail are checked separately, so a page whose image exists but whose
            // thumbnail is missing queues only the thumbnail.
            if (!FileHelper.isFile(page.getImagePath())) {
                queue.add(DownloadCallable.createPageDownload(page));
            }
            if (!FileHelper.isFile(page.getThumbnailPath())) {
                queue.add(DownloadCallable.createPageThumbnailDownload(page));
            }
        }
        for (Widget widget : edition.getDownloadableWidgets()) {
            if (!widget.hasResourceOnDisk()) {
                tryAddWidgetDownload(queue, widget);
            }
        }
        return queue;
    }

    /**
     * A widget whose url names no known file type is left out, not the whole edition.
     */
    private void tryAddWidgetDownload(EditionQueue queue, Widget widget) {
        try {
            queue.add(DownloadCallable.createWidgetDownload(widget));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddWidgetDownload ::" + e, e);
        }
    }

    private EditionQueue findEditionQueue(long editionId) {
        // Callers must hold the mEditionQueues lock, since the list is read without locking here.
        for (EditionQueue queue : mEditionQueues) {
            if (queue.mEditionId == editionId) {
                return queue;
            }
        }
        return null;
    }

    private void removeEditionQueue(long editionId) {
        EditionQueue queue = findEditionQueue(editionId);
        if (queue != null) {
            mEditionQueues.remove(queue);
        }
    }

    /**
     * Queues the missing files of stored editions whose folder exists, i.e. whose download was
     * started once and not deleted since. Editions already queued are left as they are.
     */
    public void initRemainingEditionDownloads() {
        try {
            for (Edition edition : DatabaseHelper.getEditions()) {
                // isDownloadInQueue skips building a queue early. The check is repeated under the
                // lock below, because another thread may queue the edition in between.
                if (FileHelper.isExisting(FileHelper.getPathToEdition(edition.mId)) && !isDownloadInQueue(edition.mId)) {
                    EditionQueue queue = createEditionQueue(edition);
                    synchronized (mEditionQueues) {
                        if (!queue.mCallables.isEmpty() && findEditionQueue(edition.mId) == null) {
                            // Added at the tail, behind queues already waiting, unlike
                            // queueEditionDownloads, which puts a fresh request at the head.
                            mEditionQueues.add(queue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The catch is outside the loop, so one failing edition ends the pass, and later
            // editions are not queued this time.
            Log.e(LOG_TAG, ":: initRemainingEditionDownloads ::" + e, e);
        }
    }

    public void handleDownloadOfFirstInitializedEdition() {
        // Starts the worker only if it is idle and at least one queue exists.
        startDownloadsIfNeeded();
    }

    public boolean areEditionDownloadsInProgress() {
        synchronized (mEditionQueues) {
            return !mEditionQueues.isEmpty();
        }
    }

    /**
     * True while the edition's queue is the one being worked off.
     */
    public boolean isDownloadRunning(long editionId) {
        synchronized (mEditionQueues) {
            // Only the head queue counts as running. With queues for editions 7 and 9, only 7
            // reports true.
            return mIsWorkerRunning && !mEditionQueues.isEmpty() && mEditionQueues.get(0).mEditionId == editionId;
        }
    }

    /**
     * True while the edition has downloads left, running or waiting.
     */
    public boolean isDownloadInQueue(long editionId) {
        synchronized (mEditionQueues) {
            return findEditionQueue(editionId) != null;
        }
    }

    public List<Long> getDownloadingEditionIds() {
        // A copy in queue order, head first, so callers can keep it after the lock is released.
        List<Long> editionIds = new ArrayList<>();
        synchronized (mEditionQueues) {
            for (EditionQueue queue : mEditionQueues) {
                editionIds.add(queue.mEditionId);
            }
        }
        return editionIds;
    }

    /**
     * Moves the image and thumbnail of the page to the front of their edition's queue.
     */
    public void setPageCallableToHighPriority(long pageId) {
        synchronized (mEditionQueues) {
            for (EditionQueue queue : mEditionQueues) {
                // The page's image and thumbnail are collected in queue order and taken out.
                // Widgets of the page stay where they are, and a download of the page that is
                // already running is not affected.
                List<DownloadCallable> pageCallables = new ArrayList<>();
                Iterator<DownloadCallable> iterator = queue.mCallables.iterator();
                while (iterator.hasNext()) {
                    DownloadCallable callable = iterator.next();
                    if (callable.getType() != DownloadCallable.Type.WIDGET && callable.getPageId() == pageId) {
                        pageCallables.add(callable);
                        iterator.remove();
                    }
                }
                // Added in reverse, so the image stays before its thumbnail.
                for (int i = pageCallables.size() - 1; i >= 0; i--) {
                    // Example: the collected list is image, thumbnail. The thumbnail is added at
                    // the front first, then the image goes before it, giving image, thumbnail,
                    // then the rest.
                    pageCallables.get(i).setHighPriority(true);
                    queue.add(pageCallables.get(i));
                }
            }
        }
    }

    /**
     * Drops the edition's queue and stops its running download; no further messages are sent for
     * it.
     */
    public void cancelEditionDownload(long editionId) {
        // Only an updater request for this very edition is stopped. The volatile field is read
        // without the service's lock.
        if (mUpdatingEditionId == editionId) {
            cancelEditionUpdaterIfRunning();
        }
        synchronized (mEditionQueues) {
            // Removing the queue first keeps takeNextCallable from picking more of its files, and
            // executeCallable then finds no queue to mark as failed.
            removeEditionQueue(editionId);
            if (mCurrentCallable != null && mCurrentCallable.getEditionId() == editionId) {
                mCurrentCallable.cancel();
            }
        }
    }

    /**
     * Runs in the background: requests the active edition again while the reader shows it, and
     * resumes the remaining downloads if downloading is allowed.
     */
    public void handleInternetReconnection() {
        // Runs only while persisting is on and an edition is active. A getCover failure is logged,
        // so the resume below still runs.
        if (mIsPersistingEnabled && mActiveEditionId != 0) {
            try {
                startEditionDownloadAsync(DatabaseHelper.getCover(mActiveEditionId));
            } catch (Exception e) {
                Log.e(LOG_TAG, ":: handleInternetReconnection ::" + e, e);
            }
        }

        // Stored editions with a started download are queued first, then the worker is started if
        // it is idle.
        if (DownloadManager.getInstance().isDownloadAllowed()) {
            initRemainingEditionDownloads();
            handleDownloadOfFirstInitializedEdition();
        }
    }

    /*
     * Worker
     */

    private void startDownloadsIfNeeded() {
        synchronized (mEditionQueues) {
            // The worker is claimed under the lock, so two callers cannot both start a loop.
            if (mIsWorkerRunning || mEditionQueues.isEmpty()) {
                return;
            }
            mIsWorkerRunning = true;
        }

        // The runnable drains queues until takeNextCallable returns null. That call also clears
        // mIsWorkerRunning under the same lock, so a queue added afterwards starts a new worker.
        mDownloadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                DownloadCallable callable;
                while ((callable = takeNextCallable()) != null) {
                    executeCallable(callable);
                }
            }
        });
    }

    /**
     * Takes the next download of the head queue. An empty head queue is finished and removed.
     * Returns null, and ends the worker, once no queue is left.
     */
    private DownloadCallable takeNextCallable() {
        synchronized (mEditionQueues) {
            while (!mEditionQueues.isEmpty()) {
                EditionQueue queue = mEditionQueues.get(0);
                // poll returns null on an empty queue instead of throwing.
                DownloadCallable callable = queue.mCallables.poll();
                if (callable != null) {
                    mCurrentCallable = callable;
                    return callable;
                }

                // The head queue is removed only once it is empty. Its last download has already
                // run by then, because the worker takes one file at a time.
                mEditionQueues.remove(0);
                if (!queue.mHasFailures) {
                    // obj is the edition id boxed as a Long.
                    sendMessage(MESSAGE_EDITION_DOWNLOAD_FINISHED, queue.mEditionId);
                }
            }

            // Both are cleared together under the lock, so startDownloadsIfNeeded sees an idle
            // worker only once the loop has really ended.
            mCurrentCallable = null;
            mIsWorkerRunning = false;
            return null;
        }
    }

    private void executeCallable(DownloadCallable callable) {
        if (!callDownload(callable)) {
            synchronized (mEditionQueues) {
                // The queue may be gone if the edition was cancelled meanwhile, and then the
                // failure is not recorded. A replacement queue of the same edition, built by
                // queueEditionDownloads, does get marked.
                EditionQueue queue = findEditionQueue(callable.getEditionId());
                if (queue != null) {
                    queue.mHasFailures = true;
                }
            }
        }
    }

    /**
     * Reports the outcome of one download. A cancelled download reports nothing; a thumbnail that
     * could not be made is only logged. Returns false when the download failed.
     */
    private boolean callDownload(DownloadCallable callable) {
        try {
            // A false result from call sends no message but still counts as success.
            if (callable.call()) {
                sendMessage(getSuccessMessage(callable), callable);
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: callDownload ::" + e, e);
            // Only page and widget failures return false. A failed thumbnail returns true, so its
            // edition can still finish and downloadSeparatePage treats the pair as done.
            switch (callable.getType()) {
                case PAGE:
                    sendMessage(MESSAGE_PAGE_DOWNLOAD_FAILED, callable);
                    return false;
                case WIDGET:
                    sendMessage(MESSAGE_WIDGET_DOWNLOAD_FAILED, callable);
                    return false;
                default:
                    return true;
            }
        }
    }

    private int getSuccessMessage(DownloadCallable callable) {
        switch (callable.getType()) {
            case PAGE:
                return MESSAGE_PAGE_DOWNLOADED;
            case PAGE_THUMBNAIL:
                return MESSAGE_PAGE_THUMBNAIL_CREATED;
            default:
                // Any type other than PAGE and PAGE_THUMBNAIL gets the widget message.
                return MESSAGE_WIDGET_DOWNLOADED;
        }
    }

    /*
     * Separate downloads, run in the caller's background thread
     */

    public void downloadSeparatePage(Page page) {
        // Runs on the caller's thread, outside the queues, so it neither waits for the worker nor
        // changes its state. Results still go to the Handler through callDownload.
        try {
            DownloadCallable pageCallable = DownloadCallable.createPageDownload(page);
            pageCallable.setHighPriority(true);
            // The thumbnail is requested only after the page image download did not fail.
            if (callDownload(pageCallable)) {
                callDownload(DownloadCallable.createPageThumbnailDownload(page));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: downloadSeparatePage ::" + e, e);
        }
    }

    public void downloadSeparateWidget(Widget widget) {
        try {
            // createWidgetDownload can throw for a widget url of unknown file type. That is only
            // logged here.
            DownloadCallable widgetCallable = DownloadCallable.createWidgetDownload(widget);
            widgetCallable.setHighPriority(true);
            callDownload(widgetCallable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: downloadSeparateWidget ::" + e, e);
        }
    }
}
