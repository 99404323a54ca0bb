/*
 * Shows the kiosk covers in a grid, one row per cover, with title, purchase state, info button,
 * delete mark and download progress. Cover images are kept in the app cache folder in files named
 * by edition id and url hash. loadImage first checks an LruCache keyed by path; on a miss,
 * ImageFileTask downloads the file if it is missing, decodes it sampled to the column width,
 * caches it and sets it only if the view still waits for that path. Download percentages come from
 * setDownloadProgress and are shown only while DownloadManager reports the edition as queued.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.server.communication.requests.FileDownloadRequest;

import org.apache.http.HttpResponse;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid adapter of the kiosk covers: image, title, purchased or preview mark, the download progress
 * of editions in the download queue, an info button and, in delete mode, a mark on downloaded
 * covers. Cover images are fetched into the cache folder once and decoded in the background.
 */
public class CoversGridAdapter extends BaseAdapter {

    private static final String LOG_TAG = CoversGridAdapter.class.getSimpleName();

    /**
     * Subfolder of the app's cache directory; files removed from it are fetched again on the next
     * bind.
     */
    private static final String FOLDER_COVER_IMAGES = "covers";

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final LruCache<String, Bitmap> mBitmapCache;
    private final int mImageWidth;

    private List<Cover> mCovers = new ArrayList<Cover>();
    /**
     * Keyed by edition id; an entry stays until removeDownloadProgress is called for that edition.
     */
    private final Map<Long, Integer> mDownloadProgress = new HashMap<Long, Integer>();
    private boolean mIsInDeleteMode;

    public CoversGridAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBitmapCache = createBitmapCache();
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.kiosk_cover_column_width);
    }

    /**
     * Sized in bytes: an eighth of the memory the app may use.
     */
    static LruCache<String, Bitmap> createBitmapCache() {
        // For example, 256 MB of maximum memory gives a 32 MB cache. The min keeps the int cast in
        // range when maxMemory / 8 exceeds Integer.MAX_VALUE, as it does when maxMemory returns
        // Long.MAX_VALUE because there is no limit.
        int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        return new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts bytes so that entries are measured in the same unit as maxSize;
                // LruCache's default counts each entry as 1.
                return bitmap.getByteCount();
            }
        };
    }

    public void setCovers(List<Cover> covers) {
        mCovers = covers;
        notifyDataSetChanged();
    }

    public void setDeleteMode(boolean isInDeleteMode) {
        mIsInDeleteMode = isInDeleteMode;
        notifyDataSetChanged();
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    /**
     * Percent from 0 to 100; shown while the edition is in the download queue.
     */
    public void setDownloadProgress(long editionId, int percent) {
        mDownloadProgress.put(editionId, percent);
        notifyDataSetChanged();
    }

    public void removeDownloadProgress(long editionId) {
        mDownloadProgress.remove(editionId);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCovers.size();
    }

    @Override
    public Cover getItem(int position) {
        return mCovers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The edition id serves as the stable row id.
        return mCovers.get(position).mEditionId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cover_grid_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindCover(holder, getItem(position));
        return convertView;
    }

    private void bindCover(ViewHolder holder, final Cover cover) {
        holder.mTitle.setText(cover.mTitle);
        holder.mState.setText(cover.mIsPurchased ? R.string.kiosk_cover_state_purchased : R.string.kiosk_cover_state_preview);
        // Set again on every bind, since a recycled row must post the description of the cover it
        // now shows.
        holder.mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBusProvider.getInstance().post(new CoverInfoEvent(cover.mDescription));
            }
        });

        // A cover counts as downloaded when its edition path exists, and only such covers get the
        // delete mark.
        boolean isDownloaded = FileHelper.isExisting(FileHelper.getPathToEdition(cover.mEditionId));
        holder.mDeleteMark.setVisibility(mIsInDeleteMode && isDownloaded ? View.VISIBLE : View.GONE);
        bindDownloadProgress(holder.mProgress, cover.mEditionId);

        // Without a url there is nothing to show or fetch; clearing the tag keeps a pending task
        // for the row's previous cover from setting its bitmap.
        if (cover.mImageUrl == null) {
            holder.mImage.setTag(null);
            holder.mImage.setImageDrawable(null);
        } else {
            loadImage(holder.mImage, getCoverImageFile(cover).getAbsolutePath(), cover.mImageUrl, mImageWidth,
                    mBitmapCache);
        }
    }

    private void bindDownloadProgress(ProgressBar progressBar, long editionId) {
        if (DownloadManager.getInstance().isDownloadInQueue(editionId)) {
            Integer percent = mDownloadProgress.get(editionId);
            // An edition that is queued but has reported no progress yet shows 0.
            progressBar.setProgress(percent == null ? 0 : percent);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Named after the url as well, so a changed image url is fetched again.
     */
    private File getCoverImageFile(Cover cover) {
        File folder = new File(mContext.getCacheDir(), FOLDER_COVER_IMAGES);
        // The hash is written in hex, so edition 42 with a url hash of -1 gives the file name
        // "42_ffffffff"; a changed url gives a new name.
        return new File(folder, cover.mEditionId + "_" + Integer.toHexString(cover.mImageUrl.hashCode()));
    }

    /**
     * Shows the image of the file at path, fetching it from url first when the file is missing
     * and a url is given. The view's tag holds the path it waits for, so a recycled view never
     * gets the bitmap of its former item.
     */
    static void loadImage(ImageView imageView, String path, String url, int width,
            LruCache<String, Bitmap> bitmapCache) {
        // Set before the cache lookup, so both branches leave the tag naming the path this row now
        // shows.
        imageView.setTag(path);
        Bitmap bitmap = bitmapCache.get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Cleared so a recycled row does not show its former item's bitmap while the task
            // runs.
            imageView.setImageDrawable(null);
            Utils.executeBackgroundTask(new ImageFileTask(imageView, path, url, width, bitmapCache));
        }
    }

    private static class ImageFileTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so a running task does not keep a discarded row view alive.
         */
        private final WeakReference<ImageView> mImageViewReference;
        private final String mPath;
        private final String mUrl;
        private final int mWidth;
        private final LruCache<String, Bitmap> mBitmapCache;

        ImageFileTask(ImageView imageView, String path, String url, int width, LruCache<String, Bitmap> bitmapCache) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mPath = path;
            mUrl = url;
            mWidth = width;
            mBitmapCache = bitmapCache;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                File file = new File(mPath);
                // Downloads only when no file exists yet and a url was given; the bookmarks grid
                // passes null, so its missing files are not fetched.
                if (!file.isFile() && mUrl != null) {
                    download(file);
                }
                // BitmapFactory returns null for a file it cannot read, and a null result leaves
                // both the cache and the view unchanged.
                return decode(mPath);
            } catch (Exception e) {
                Log.e(LOG_TAG, ":: doInBackground :: " + mUrl + " " + e, e);
                return null;
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, ":: doInBackground :: OutOfMemoryError while decoding " + mPath);
                return null;
            }
        }

        private void download(File target) throws Exception {
            // The body is read from the response entity's content stream below.
            HttpResponse response = new FileDownloadRequest(mUrl).sendRequest();

            // Written to a temporary file and then moved, so a partial download never sits at the
            // target path, which isFile checks on the next load.
            File tempFile = FileHelper.createTempFile(target);
            try {
                InputStream inputStream = response.getEntity().getContent();
                try {
                    FileHelper.writeStreamToFile(inputStream, tempFile);
                } finally {
                    // Closed in finally so the stream is released even when writing fails.
                    inputStream.close();
                }
                FileHelper.moveTo(tempFile, target);
            } finally {
                // Only left over when the download failed.
                tempFile.delete();
            }
        }

        /**
         * Sampled down to about the width shown.
         */
        private Bitmap decode(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Integer division: a 1200 px wide image for a 300 px column gives 4, while a 500 px
            // image gives 1 and is decoded at full size. BitmapFactory rounds a value such as 3
            // down to a power of two. The inner max prevents division by zero, and the outer one
            // covers a failed bounds decode, where outWidth is -1.
            options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, mWidth));
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // Cached under the path even when the view has moved on, so the next bind of that
                // cover finds the bitmap at once.
                mBitmapCache.put(mPath, bitmap);
                ImageView imageView = mImageViewReference.get();
                // Runs on the main thread; the bitmap is set only if the view still exists and its
                // tag still names this path.
                if (imageView != null && mPath.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private static class ViewHolder {
        final ImageView mImage;
        final TextView mTitle;
        final TextView mState;
        final TextView mInfoButton;
        final TextView mDeleteMark;
        final ProgressBar mProgress;

        ViewHolder(View view) {
            mImage = (ImageView) view.findViewById(R.id.cover_grid_item_image);
            mTitle = (TextView) view.findViewById(R.id.cover_grid_item_title);
            mState = (TextView) view.findViewById(R.id.cover_grid_item_state);
            mInfoButton = (TextView) view.findViewById(R.id.cover_grid_item_info_button);
            mDeleteMark = (TextView) view.findViewById(R.id.cover_grid_item_delete_mark);
            mProgress = (ProgressBar) view.findViewById(R.id.cover_grid_item_progress);
        }
    }
}
