/*
 * Fetches one file an edition needs and places it on disk without leaving partial files. Page
 * images and widget files are streamed from their url into a temp file, which is moved or unzipped
 * to its target only once complete. Thumbnails are made locally from the page image instead. The
 * static factories fill the ids, source and target path for each type, and call() picks the path
 * by type. A volatile cancel flag is checked before every read of the stream, and a widget
 * download ends by storing the widget's local file path in the database.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.requests.FileDownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;

/**
 * One download of an edition: a page image, the thumbnail made from a downloaded page image, or
 * the file of a downloadable widget. call() returns true once the file is on disk, false when it
 * was cancelled, and throws when it failed.
 */
public class DownloadCallable implements Callable<Boolean> {

    public enum Type {
        PAGE, PAGE_THUMBNAIL, WIDGET
    }

    private static final int BUFFER_SIZE = 8 * 1024;

    private final Type mType;
    private final long mEditionId;
    private final long mPageId;
    private final long mWidgetId;

    /**
     * For a thumbnail this is the path of the page image it is made from.
     */
    private final String mUrl;
    private final String mTargetPath;
    private final Widget mWidget;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean mIsHighPriority;
    /**
     * Volatile so that a cancel() from another thread is seen by the read loop of the running
     * call().
     */
    private volatile boolean mIsCancelled;

    private DownloadCallable(Type type, long editionId, long pageId, Widget widget, String url, String targetPath) {
        mType = type;
        mEditionId = editionId;
        mPageId = pageId;
        mWidget = widget;
        // Page and thumbnail downloads carry no widget, so their widget id reads 0.
        mWidgetId = widget == null ? 0 : widget.mId;
        mUrl = url;
        mTargetPath = targetPath;
    }

    public static DownloadCallable createPageDownload(Page page) throws EditionNotFoundException {
        return new DownloadCallable(Type.PAGE, page.getEditionId(), page.mId, null, page.getDownloadUrl(),
                page.getImagePath());
    }

    public static DownloadCallable createPageThumbnailDownload(Page page) throws EditionNotFoundException {
        // Source and target are both local paths: the thumbnail is made from the stored page
        // image, not fetched from the server.
        return new DownloadCallable(Type.PAGE_THUMBNAIL, page.getEditionId(), page.mId, null, page.getImagePath(),
                page.getThumbnailPath());
    }

    public static DownloadCallable createWidgetDownload(Widget widget) throws PageNotFoundException,
            FileNameExtractionException {
        return new DownloadCallable(Type.WIDGET, widget.getEditionId(), widget.getPage().mId, widget,
                widget.getDownloadUrl(), FileHelper.getPathToWidget(widget));
    }

    public Type getType() {
        return mType;
    }

    public long getEditionId() {
        return mEditionId;
    }

    public long getPageId() {
        return mPageId;
    }

    public long getWidgetId() {
        return mWidgetId;
    }

    public boolean isHighPriority() {
        return mIsHighPriority;
    }

    public void setHighPriority(boolean isHighPriority) {
        mIsHighPriority = isHighPriority;
    }

    /**
     * A running download stops at its next read and leaves nothing on disk.
     */
    public void cancel() {
        mIsCancelled = true;
    }

    /**
     * A file already on disk counts as downloaded.
     */
    @Override
    public Boolean call() throws Exception {
        boolean isOnDisk = FileHelper.isExisting(mTargetPath);
        switch (mType) {
            case PAGE:
                // When the file is already on disk, no request is made, because || skips
                // downloadPage.
                return isOnDisk || downloadPage();
            case PAGE_THUMBNAIL:
                if (!isOnDisk && !FileHelper.createPageThumbnail(mUrl, mTargetPath)) {
                    throw new IOException("Thumbnail not created from " + mUrl);
                }
                return true;
            default:
                // A widget already on disk still gets its local file path written. A cancelled
                // download returns false and leaves the path unset, since && skips the update.
                return (isOnDisk || downloadWidget()) && setWidgetLocalFilePath();
        }
    }

    private boolean downloadPage() throws Exception {
        File target = new File(mTargetPath);
        // The temp file is made for the target, and only the finished file is moved onto the
        // target path, so an image path never holds a partial file.
        File tempFile = downloadToTempFile(target);
        if (tempFile == null) {
            return false;
        }
        FileHelper.moveTo(tempFile, target);
        return true;
    }

    /**
     * Packaged widgets are unzipped into their folder, other files are moved into it. The temp
     * file lies beside the widget's folder, so the folder only appears when complete.
     */
    private boolean downloadWidget() throws Exception {
        File folder = new File(FileHelper.getPathToWidgetFolder(mWidget));
        File tempFile = downloadToTempFile(folder);
        if (tempFile == null) {
            return false;
        }

        if (FileHelper.isPackagedWidget(mWidget)) {
            try {
                // The temp file is deleted whether or not unzipping succeeds; a failed unzip still
                // propagates its exception.
                FileHelper.unzip(tempFile, folder);
            } finally {
                tempFile.delete();
            }
        } else {
            FileHelper.moveTo(tempFile, new File(mTargetPath));
        }
        return true;
    }

    private boolean setWidgetLocalFilePath() throws Exception {
        mWidget.setLocalFilePath(mTargetPath);
        DatabaseHelper.updateWidget(mWidget);
        return true;
    }

    /**
     * Returns null when cancelled.
     */
    private File downloadToTempFile(File target) throws Exception {
        HttpResponse response = new FileDownloadRequest(mUrl).sendRequest();

        File tempFile = FileHelper.createTempFile(target);
        boolean isComplete = false;
        InputStream inputStream = response.getEntity().getContent();
        OutputStream outputStream = new FileOutputStream(tempFile);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // The flag is tested before each read, so a cancel takes effect at most one buffer (8
            // KiB) later.
            while (!mIsCancelled && (count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            // A cancel that arrives after the last read still counts as incomplete, so the file is
            // dropped.
            isComplete = !mIsCancelled;
        } finally {
            outputStream.close();
            inputStream.close();
            // Also reached when reading or writing throws, so a failed download leaves no temp
            // file behind.
            if (!isComplete) {
                tempFile.delete();
            }
        }
        return isComplete ? tempFile : null;
    }
}
