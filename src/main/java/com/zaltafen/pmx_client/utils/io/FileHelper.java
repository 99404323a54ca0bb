/*
 * Builds the absolute paths of edition pages, thumbnails and widgets under the app's files dir and
 * carries out the file operations that downloads use. Writes go first to a sibling temp name
 * ending in TEMP_SUFFIX and are moved to the final path with moveTo only when complete. As a
 * result, a half-written file or half-unpacked folder never sits at its final path, and the
 * counting of complete entries can skip it. Thumbnail creation, file counting and deleting all
 * editions run as background tasks whose results reach the given listener.
 */
package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's storage layout under the files dir: editions/{editionId}/pages/{index}.jpg,
 * editions/{editionId}/thumbs/{index}.jpg, editions/{editionId}/widgets/{widgetId}/ and the crash
 * reports folder. Files being written carry the TEMP_SUFFIX until they are complete.
 */
public class FileHelper {

    private static final String LOG_TAG = FileHelper.class.getSimpleName();

    /**
     * Marks an incomplete file or folder; countCompleteEntries leaves out names that end with it.
     */
    public static final String TEMP_SUFFIX = ".tmp";

    private static final String FOLDER_EDITIONS = "editions";
    private static final String FOLDER_PAGES = "pages";
    private static final String FOLDER_THUMBS = "thumbs";
    private static final String FOLDER_WIDGETS = "widgets";
    private static final String FOLDER_CRASH_REPORTS = "crash_reports";
    private static final String PAGE_FILE_SUFFIX = ".jpg";
    private static final String ZIP_SUFFIX = ".zip";

    /**
     * Thumbnails are decoded at the largest power-of-two reduction that keeps the width at least
     * 200 pixels, then stored as JPEG at quality 80.
     */
    private static final int THUMBNAIL_WIDTH = 200;
    private static final int THUMBNAIL_QUALITY = 80;
    /**
     * Size of the copy buffer in writeStreamToFile, 8 KiB.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Resolved again on every call from the application instance.
     */
    private static String getPathToEditions() {
        return new File(PMXApplication.getInstance().getFilesDir(), FOLDER_EDITIONS).getAbsolutePath();
    }

    /**
     * Example: editionId 42 gives <filesDir>/editions/42.
     */
    public static String getPathToEdition(long editionId) {
        return getPathToEditions() + File.separator + editionId;
    }

    /**
     * Example: page index 3 of edition 42 gives <filesDir>/editions/42/pages/3.jpg.
     */
    public static String getPathToPage(Page page) throws EditionNotFoundException {
        return getPathToPages(page.getEditionId()) + File.separator + page.mIndex + PAGE_FILE_SUFFIX;
    }

    /**
     * Example: page index 3 of edition 42 gives <filesDir>/editions/42/thumbs/3.jpg.
     */
    public static String getPathToPageThumbnail(Page page) throws EditionNotFoundException {
        return getPathToEdition(page.getEditionId()) + File.separator + FOLDER_THUMBS + File.separator
                + page.mIndex + PAGE_FILE_SUFFIX;
    }

    private static String getPathToPages(long editionId) {
        return getPathToEdition(editionId) + File.separator + FOLDER_PAGES;
    }

    private static String getPathToWidgets(long editionId) {
        return getPathToEdition(editionId) + File.separator + FOLDER_WIDGETS;
    }

    /**
     * The folder a widget's file is stored in, or its package unpacked into.
     */
    public static String getPathToWidgetFolder(Widget widget) {
        // Example: widget id 7 of edition 42 gives <filesDir>/editions/42/widgets/7.
        return getPathToWidgets(widget.getEditionId()) + File.separator + widget.mId;
    }

    /**
     * The local file path of a downloadable widget: for packaged widgets the folder ending with a
     * separator, otherwise the file named like the one in its url.
     */
    public static String getPathToWidget(Widget widget) throws FileNameExtractionException {
        // Both cases begin with the folder plus a separator; a url ending in intro.mp4 gives
        // .../widgets/7/intro.mp4, while a packaged widget's path ends in the separator.
        String folderPath = getPathToWidgetFolder(widget) + File.separator;
        return isPackagedWidget(widget) ? folderPath : folderPath + Utils.extractFileName(widget.getDownloadUrl());
    }

    /**
     * CLASSIC, GALLERY and MAPS widgets whose url points to a .zip are unpacked after download.
     */
    public static boolean isPackagedWidget(Widget widget) throws FileNameExtractionException {
        WidgetType type = widget.getType();
        boolean isPackageType = type == WidgetType.CLASSIC || type == WidgetType.GALLERY || type == WidgetType.MAPS;
        // A zip url for any other widget type is stored as a plain file and is not unpacked.
        return isPackageType && ZIP_SUFFIX.equals(Utils.extractFileSuffix(widget.getDownloadUrl()));
    }

    /**
     * Created on first use.
     */
    public static String getPathToCrashReports() {
        File folder = new File(PMXApplication.getInstance().getFilesDir(), FOLDER_CRASH_REPORTS);
        // mkdirs runs on every call and its result is ignored, so an already existing folder does
        // no harm.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static boolean isExisting(String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file, so files go straight to delete, while a
        // folder's children are deleted first because a folder only deletes when empty. Only the
        // result for the top-level file is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * A new temp file beside the target, which is not counted as downloaded.
     */
    public static File createTempFile(File target) throws IOException {
        File parent = target.getParentFile();
        parent.mkdirs();
        // The temp file sits in the target's own folder so moveTo can rename it, and its name
        // starts with a dot and the target's name, e.g. target 3.jpg gives a name like
        // .3.jpg_123.tmp.
        return File.createTempFile("." + target.getName() + "_", TEMP_SUFFIX, parent);
    }

    /**
     * Moves a complete file or folder to its place, replacing what was there.
     */
    public static void moveTo(File source, File target) throws IOException {
        // The target is removed first because renameTo does not replace an existing folder and may
        // not replace a file; a failed rename throws and leaves the source where it was.
        deleteRecursively(target);
        target.getParentFile().mkdirs();
        if (!source.renameTo(target)) {
            throw new IOException("Could not move " + source + " to " + target);
        }
    }

    /**
     * Unpacks a zip file into the target folder, which replaces any older content.
     */
    public static void unzip(File zipFile, File targetFolder) throws IOException {
        // Unpacking goes into a sibling folder named <target>.unzip.tmp, which is cleared first so
        // leftovers of an interrupted run are not mixed in; the target changes only after every
        // entry is written.
        File tempFolder = new File(targetFolder.getPath() + ".unzip" + TEMP_SUFFIX);
        deleteRecursively(tempFolder);
        tempFolder.mkdirs();

        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(tempFolder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // A zip may hold no entries for folders, so a file's parent folders are
                    // created before it is written.
                    file.getParentFile().mkdirs();
                    // Reads only up to the end of the current entry, since ZipInputStream reports
                    // end of stream there, and leaves the zip stream open for the next entry.
                    writeStreamToFile(zipInputStream, file);
                }
                zipInputStream.closeEntry();
            }
        } finally {
            // Closed even when an entry fails; the exception then skips the move, so the target
            // keeps its old content.
            zipInputStream.close();
        }

        moveTo(tempFolder, targetFolder);
    }

    /**
     * Copies until read returns -1 and overwrites an existing file; only the output stream is
     * closed here, and the caller still owns the input stream.
     */
    public static void writeStreamToFile(InputStream inputStream, File file) throws IOException {
        OutputStream outputStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Scales the page image down to a JPEG thumbnail. Returns false when the image is not on disk
     * or cannot be decoded.
     */
    public static boolean createPageThumbnail(String imagePath, String thumbnailPath) throws IOException {
        if (!isFile(imagePath)) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the image size; for a file that cannot be decoded outWidth
        // stays -1, so the loop below does not run.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int inSampleSize = 1;
        // Example: a page 1600 pixels wide gives 1600/2=800, 1600/4=400 and 1600/8=200, all at
        // least 200, but 1600/16=100, so inSampleSize is 8 and the thumbnail is 200 wide. Images
        // narrower than 400 pixels keep inSampleSize 1.
        while (options.outWidth / (inSampleSize * 2) >= THUMBNAIL_WIDTH) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return false;
        }

        File thumbnail = new File(thumbnailPath);
        // The JPEG is written to a temp file and moved over the thumbnail path only after it is
        // complete.
        File tempFile = createTempFile(thumbnail);
        OutputStream outputStream = new FileOutputStream(tempFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, outputStream);
        } finally {
            outputStream.close();
            // The bitmap is recycled even when compressing or closing fails.
            bitmap.recycle();
        }
        moveTo(tempFile, thumbnail);
        return true;
    }

    /**
     * Counts the page images and the downloaded widgets of an edition; the result matches
     * Edition.getDownloadableFilesCount once everything is on disk.
     */
    public static void getAmountOfFilesOnDiskOfEditionAsync(final long editionId,
            AutomatikInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(new Callable<Integer>() {

            @Override
            public Integer call() {
                // Temp entries are left out, so a download in progress is not counted, and a
                // missing folder counts as 0. Example: 10 page images and 2 widget entries give
                // 12.
                return countCompleteEntries(getPathToPages(editionId))
                        + countCompleteEntries(getPathToWidgets(editionId));
            }
        }, listener));
    }

    private static int countCompleteEntries(String folderPath) {
        int count = 0;
        File[] entries = new File(folderPath).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!entry.getName().endsWith(TEMP_SUFFIX)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Creates the thumbnail of the bookmarked page from its image if it is not there yet.
     */
    public static void tryCreatePageBookmarkThumbnailAsync(final Bookmark bookmark) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                Page page = bookmark.getPage();
                String thumbnailPath = page.getThumbnailPath();
                // If the thumbnail is already a file, nothing is decoded and the result is true.
                return isFile(thumbnailPath) || createPageThumbnail(page.getImagePath(), thumbnailPath);
            }
        }, new AutomatikInvokerTaskListener<Boolean>() {

            @Override
            public void onTaskFinished(Boolean isCreated) {
                // A null result logs the warning too.
                if (!Boolean.TRUE.equals(isCreated)) {
                    Log.w(LOG_TAG, ":: tryCreatePageBookmarkThumbnailAsync :: no thumbnail");
                }
            }
        }));
    }

    /**
     * Cancels every edition download, then deletes the files of all editions.
     */
    public static void deleteAndCancleAllDownloadedEditions(AutomatikInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                DownloadManager downloadManager = DownloadManager.getInstance();
                // Downloads are cancelled before anything is deleted, so none is still running
                // when the folders below are removed.
                for (Long editionId : downloadManager.getDownloadingEditionIds()) {
                    downloadManager.cancelEditionDownload(editionId);
                }

                // Each edition deletes its own resources first; removing the whole editions folder
                // afterwards also takes the folders of editions that are not in the database.
                for (Edition edition : DatabaseHelper.getEditions()) {
                    edition.deleteResources();
                }
                deleteFile(getPathToEditions());
                return null;
            }
        }, listener));
    }
}
