/*
 * Shows every bookmark with its edition title, page number and page image in a grid. setBookmarks
 * stores the bookmarks together with a map of covers keyed by edition id; getView looks up the
 * cover for the title and binds the page through bindPage. Images are loaded through
 * CoversGridAdapter.loadImage with this adapter's own LruCache, and only from local files, since
 * no url is passed. Changes to the list or the delete mode refresh the grid through
 * notifyDataSetChanged.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid adapter of the bookmarks of all editions: the page thumbnail (or the page image while no
 * thumbnail exists), the edition title, the page number and, in delete mode, a delete mark.
 */
public class BookmarksGridAdapter extends BaseAdapter {

    private static final String LOG_TAG = BookmarksGridAdapter.class.getSimpleName();

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final LruCache<String, Bitmap> mBitmapCache;
    /**
     * Target width in pixels used to sample page images down when they are decoded.
     */
    private final int mImageWidth;

    /**
     * Starts empty, so getCount is 0 until setBookmarks is called.
     */
    private List<Bookmark> mBookmarks = new ArrayList<Bookmark>();
    private Map<Long, Cover> mCovers = new HashMap<Long, Cover>();
    private boolean mIsInDeleteMode;

    public BookmarksGridAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Each adapter has its own cache, sized by the same rule as the covers grid.
        mBitmapCache = CoversGridAdapter.createBitmapCache();
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.kiosk_bookmark_column_width);
    }

    /**
     * The covers are keyed by edition id; a bookmark without a cover shows no title.
     */
    public void setBookmarks(List<Bookmark> bookmarks, Map<Long, Cover> covers) {
        // The list is kept by reference, so removeBookmark changes the caller's list too.
        mBookmarks = bookmarks;
        mCovers = covers;
        notifyDataSetChanged();
    }

    public void removeBookmark(Bookmark bookmark) {
        // Removes by Bookmark.equals; a bookmark not in the list leaves the list unchanged but the
        // grid is still refreshed.
        mBookmarks.remove(bookmark);
        notifyDataSetChanged();
    }

    public Cover getCover(int position) {
        // Returns null when the map holds no cover for the bookmark's edition.
        return mCovers.get(getItem(position).getEditionId());
    }

    public void setDeleteMode(boolean isInDeleteMode) {
        mIsInDeleteMode = isInDeleteMode;
        notifyDataSetChanged();
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The bookmark's own id, not the edition id.
        return mBookmarks.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view to reuse; its holder is stored
        // as the view's tag so later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bookmark_grid_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Cover cover = getCover(position);
        // Null text on a missing cover, so a recycled row does not keep the previous title.
        holder.mTitle.setText(cover == null ? null : cover.mTitle);
        holder.mDeleteMark.setVisibility(mIsInDeleteMode ? View.VISIBLE : View.GONE);
        bindPage(holder, getItem(position));
        return convertView;
    }

    private void bindPage(ViewHolder holder, Bookmark bookmark) {
        try {
            Page page = bookmark.getPage();
            // The page index starts at 0, so index 0 is shown as page 1.
            holder.mPage.setText(mContext.getString(R.string.page_number, page.mIndex + 1));
            String thumbnailPath = page.getThumbnailPath();
            // The thumbnail is used when its file exists; otherwise the full page image is sampled
            // down to the column width.
            String imagePath = FileHelper.isFile(thumbnailPath) ? thumbnailPath : page.getImagePath();
            // With a null url nothing is downloaded; a missing file decodes to null, so the image
            // stays empty.
            CoversGridAdapter.loadImage(holder.mImage, imagePath, null, mImageWidth, mBitmapCache);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: bindPage ::" + e, e);
            holder.mPage.setText(null);
            // Clearing the tag stops a task still running for this row's old path from setting its
            // bitmap here.
            holder.mImage.setTag(null);
            holder.mImage.setImageDrawable(null);
        }
    }

    private static class ViewHolder {
        final ImageView mImage;
        final TextView mTitle;
        final TextView mPage;
        final TextView mDeleteMark;

        ViewHolder(View view) {
            mImage = (ImageView) view.findViewById(R.id.bookmark_grid_item_image);
            mTitle = (TextView) view.findViewById(R.id.bookmark_grid_item_title);
            mPage = (TextView) view.findViewById(R.id.bookmark_grid_item_page);
            mDeleteMark = (TextView) view.findViewById(R.id.bookmark_grid_item_delete_mark);
        }
    }
}
