/*
 * Binds bookmarks to toolbar rows. getView reuses rows through a ViewHolder, shows the delete mark
 * while the base adapter is in delete mode, and passes the row to bindPage. bindPage picks the
 * page's thumbnail file if it exists, else the full page image, and loads it through
 * CoversGridAdapter with a bitmap cache made on the first bind. Any failure while resolving the
 * page leaves the row blank rather than showing what a recycled row held before.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

/**
 * Lists the bookmarks of an edition: the page thumbnail (or the page image while no thumbnail
 * exists) and the page number, plus a delete mark in delete mode.
 */
public class ToolbarBookmarkAdapter extends BaseToolbarAdapter<Bookmark> {

    private static final String LOG_TAG = ToolbarBookmarkAdapter.class.getSimpleName();

    /**
     * Made on the first bindPage call and shared by all rows of this adapter.
     */
    private LruCache<String, Bitmap> mBitmapCache;

    public ToolbarBookmarkAdapter(List<Bookmark> bookmarks) {
        super(bookmarks);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the bookmark's id rather than its position.
        return getItem(position).getId();
    }

    public int getPageIndex(int position) throws PageNotFoundException {
        // Maps a row to its page index; a PageNotFoundException from the bookmark is passed on
        // unchanged.
        return getItem(position).getPageIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.toolbar_bookmark_row, parent, false);
            holder = new ViewHolder();
            holder.mImage = (ImageView) convertView.findViewById(R.id.toolbar_bookmark_row_image);
            holder.mNumber = (TextView) convertView.findViewById(R.id.toolbar_bookmark_row_number);
            holder.mDeleteMark = (TextView) convertView.findViewById(R.id.toolbar_bookmark_row_delete_mark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled row may still carry the other visibility.
        holder.mDeleteMark.setVisibility(isInDeleteMode() ? View.VISIBLE : View.GONE);
        bindPage(context, holder, getItem(position));

        return convertView;
    }

    private void bindPage(Context context, ViewHolder holder, Bookmark bookmark) {
        if (mBitmapCache == null) {
            mBitmapCache = CoversGridAdapter.createBitmapCache();
        }

        try {
            Page page = bookmark.getPage();
            // The index counts from zero, so index 0 is shown as page 1.
            holder.mNumber.setText(context.getString(R.string.page_number, page.mIndex + 1));
            String thumbnailPath = page.getThumbnailPath();
            // While no thumbnail file exists, the larger page image is loaded at thumbnail width
            // instead.
            String imagePath = FileHelper.isFile(thumbnailPath) ? thumbnailPath : page.getImagePath();
            // The null argument sits where CoversGridAdapter.loadImage takes an image url, so no
            // url is passed.
            CoversGridAdapter.loadImage(holder.mImage, imagePath, null,
                    context.getResources().getDimensionPixelSize(R.dimen.reader_toolbar_thumbnail_width), mBitmapCache);
        } catch (Exception e) {
            // Catches every exception, including PageNotFoundException from getPage, then clears
            // the number, the image tag and the drawable so the recycled row shows nothing of its
            // previous bookmark.
            Log.e(LOG_TAG, ":: bindPage ::" + e, e);
            holder.mNumber.setText(null);
            holder.mImage.setTag(null);
            holder.mImage.setImageDrawable(null);
        }
    }

    @Override
    public int getTitle() {
        return R.string.button_text_bookmarks;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_bookmark;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.BOOKMARK;
    }

    private static class ViewHolder {
        ImageView mImage;
        TextView mNumber;
        TextView mDeleteMark;
    }
}
