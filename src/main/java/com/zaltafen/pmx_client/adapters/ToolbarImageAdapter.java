/*
 * Binds image widgets to toolbar rows. getView reuses rows through a ViewHolder and sets the
 * description, then bindImage sets the page number counted from one and loads the file from
 * FileHelper.getPathToWidget through CoversGridAdapter with a bitmap cache made on the first bind.
 * A failure there blanks the number and the image of that row. When a widget file arrives,
 * refreshVisibleImages redraws the list only if that widget is in a visible row, which the caller
 * gives as first visible position and child count.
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
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

/**
 * Lists the image widgets of an edition with their downloaded image, decoded off the UI thread,
 * their description and page number. The item id is the widget id, which opens the gallery.
 */
public class ToolbarImageAdapter extends BaseToolbarAdapter<Widget> {

    private static final String LOG_TAG = ToolbarImageAdapter.class.getSimpleName();

    /**
     * Made on the first bindImage call and shared by all rows of this adapter.
     */
    private LruCache<String, Bitmap> mBitmapCache;

    public ToolbarImageAdapter(List<Widget> imageWidgets) {
        super(imageWidgets);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.toolbar_image_row, parent, false);
            holder = new ViewHolder();
            holder.mImage = (ImageView) convertView.findViewById(R.id.toolbar_image_row_image);
            holder.mDescription = (TextView) convertView.findViewById(R.id.toolbar_image_row_description);
            holder.mNumber = (TextView) convertView.findViewById(R.id.toolbar_image_row_page_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Widget widget = getItem(position);
        // The description is set outside bindImage's try, so it stays even when the number and the
        // image fail.
        holder.mDescription.setText(widget.mDescription);
        bindImage(context, holder, widget);

        return convertView;
    }

    private void bindImage(Context context, ViewHolder holder, Widget widget) {
        if (mBitmapCache == null) {
            mBitmapCache = CoversGridAdapter.createBitmapCache();
        }

        try {
            // One is added for display: page index 4 is shown as page 5.
            holder.mNumber.setText(context.getString(R.string.page_number, widget.getPageIndex() + 1));
            CoversGridAdapter.loadImage(holder.mImage, FileHelper.getPathToWidget(widget), null,
                    context.getResources().getDimensionPixelSize(R.dimen.reader_toolbar_thumbnail_width), mBitmapCache);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: bindImage ::" + e, e);
            holder.mNumber.setText(null);
            holder.mImage.setTag(null);
            holder.mImage.setImageDrawable(null);
        }
    }

    /**
     * Redraws the list when the downloaded widget is one of the rows on screen.
     */
    public void refreshVisibleImages(long widgetId, int firstVisiblePosition, int childCount) {
        // Example: with 20 rows, first visible position 17 and 6 children, positions 17 to 19 are
        // checked, the end clamped to the count. A negative first position is raised to 0.
        int lastPosition = Math.min(getCount(), firstVisiblePosition + childCount);
        for (int position = Math.max(0, firstVisiblePosition); position < lastPosition; position++) {
            if (getItem(position).mId == widgetId) {
                // One match is enough to redraw the whole list, so the loop stops. A widget off
                // screen gets its image when its row is next bound.
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.reader_toolbar_title_images;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_image;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.IMAGE;
    }

    private static class ViewHolder {
        ImageView mImage;
        TextView mDescription;
        TextView mNumber;
    }
}
