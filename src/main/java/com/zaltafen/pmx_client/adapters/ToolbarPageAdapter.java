/*
 * Binds an edition's pages to toolbar rows and tracks which page is marked as shown. The
 * constructor fixes the edition id, the thumbnail width, a bitmap cache and the starting mark read
 * from the stored edition. getView sets the page number counted from one and the selected or
 * default background, then loads the thumbnail whose path getThumbnailPath builds from a Page copy
 * holding this adapter's edition id. trySelectPageIndex moves the mark only to an index some row
 * holds, and getSelectedPagePosition maps the mark back to a row.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

/**
 * Lists the pages of an edition with their thumbnails, decoded off the UI thread, and marks the
 * page the reader shows. A tap on a row is posted by the ToolbarListItemClickHandler.
 */
public class ToolbarPageAdapter extends BaseToolbarAdapter<Page> {

    private final Context mContext;
    private final long mEditionId;
    private final LruCache<String, Bitmap> mBitmapCache;
    private final int mImageWidth;
    /**
     * Holds a page index, not a list position; getPosition maps one to the other, since the list
     * need not hold every index.
     */
    private int mSelectedPageIndex;

    public ToolbarPageAdapter(Context context, List<Page> pages, long editionId) {
        super(pages);
        mContext = context;
        mEditionId = editionId;
        mBitmapCache = CoversGridAdapter.createBitmapCache();
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.reader_toolbar_thumbnail_width);
        mSelectedPageIndex = getLastSelectedPageIndex(editionId);
    }

    /**
     * A list opened after the reader turned pages starts on the page it stored as read last.
     */
    private static int getLastSelectedPageIndex(long editionId) {
        try {
            // An edition missing from the database starts the mark at index 0.
            return DatabaseHelper.getEdition(editionId).getCurrentPageIndex(0);
        } catch (EditionNotFoundException e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflates with the constructor's context rather than the parent's.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.toolbar_page_row, parent, false);
            holder = new ViewHolder();
            holder.mImage = (ImageView) convertView.findViewById(R.id.toolbar_page_row_image);
            holder.mNumber = (TextView) convertView.findViewById(R.id.toolbar_page_row_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Page page = getItem(position);
        holder.mNumber.setText(mContext.getString(R.string.page_number, page.mIndex + 1));
        // Set on every bind, because a recycled row may still carry the other background.
        convertView.setBackgroundResource(page.mIndex == mSelectedPageIndex
                ? R.color.reader_toolbar_row_selected
                : R.color.reader_toolbar_row_default);
        // No url is passed for download, and the null path from getThumbnailPath's catch reaches
        // loadImage as it is.
        CoversGridAdapter.loadImage(holder.mImage, getThumbnailPath(page), null, mImageWidth, mBitmapCache);

        return convertView;
    }

    /**
     * The path is built from the edition id given to this adapter, so no page needs a database
     * lookup for its edition.
     */
    private String getThumbnailPath(Page page) {
        // The copy takes the page id, this adapter's edition id and the index; no other field of
        // the page is carried over.
        Page pageOfEdition = new Page(page.mId, mEditionId);
        pageOfEdition.mIndex = page.mIndex;
        try {
            return FileHelper.getPathToPageThumbnail(pageOfEdition);
        } catch (EditionNotFoundException e) {
            // not thrown: the page holds its edition
            return null;
        }
    }

    /**
     * Redraws the list when the page of the new thumbnail is one of the rows on screen.
     */
    public void refreshVisiblePageThumbnails(long pageId, int firstVisiblePosition, int childCount) {
        // The end is clamped to getCount and the start to 0. A page off screen gets its thumbnail
        // when its row is next bound.
        int lastPosition = Math.min(getCount(), firstVisiblePosition + childCount);
        for (int position = Math.max(0, firstVisiblePosition); position < lastPosition; position++) {
            if (getItem(position).mId == pageId) {
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Marks the page of the given index. An index no page has, like the payment page's, keeps the
     * previous mark.
     */
    public void trySelectPageIndex(int pageIndex) {
        // Example: with rows for indexes 0 to 9, index 12 gives -1 and nothing changes, while
        // index 3 moves the mark and redraws.
        if (getPosition(pageIndex) >= 0) {
            mSelectedPageIndex = pageIndex;
            notifyDataSetChanged();
        }
    }

    public int getSelectedPagePosition() {
        // A mark that no row holds, such as a stored index outside the list, maps to the first
        // row.
        return Math.max(0, getPosition(mSelectedPageIndex));
    }

    private int getPosition(int pageIndex) {
        // A linear scan in which the first row with the index wins.
        for (int position = 0; position < getCount(); position++) {
            if (getItem(position).mIndex == pageIndex) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public int getTitle() {
        return R.string.reader_toolbar_title_pages;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_page;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.PAGE;
    }

    private static class ViewHolder {
        ImageView mImage;
        TextView mNumber;
    }
}
