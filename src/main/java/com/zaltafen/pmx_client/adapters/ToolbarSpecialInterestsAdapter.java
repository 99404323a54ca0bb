/*
 * Binds special interests to toolbar rows with a title and an image, and makes each row post a
 * SpecialInterestEvent with the interest's url on the event bus when tapped. The image is loaded
 * through CoversGridAdapter from a cache-directory file named by the interest id, with the
 * interest's image url passed along and the image view's layout width as the target width. The
 * bitmap cache is made on the first getView.
 */
package com.zaltafen.pmx_client.adapters;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;

import java.io.File;
import java.util.List;

/**
 * Lists the special interests with their image and title. A tap on a row posts a
 * SpecialInterestEvent with the interest's url.
 */
public class ToolbarSpecialInterestsAdapter extends BaseToolbarAdapter<SpecialInterest> {
    /**
     * Made on the first getView and shared by all rows of this adapter.
     */
    private LruCache<String, Bitmap> mBitmapCache;

    public ToolbarSpecialInterestsAdapter(List<SpecialInterest> specialInterests) {
        super(specialInterests);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the interest's id rather than its position.
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_special_interest_row, parent, false);
            holder = new ViewHolder();
            holder.mTitle = (TextView) convertView.findViewById(R.id.toolbar_special_interest_row_title);
            holder.mImage = (ImageView) convertView.findViewById(R.id.toolbar_special_interest_row_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SpecialInterest specialInterest = getItem(position);
        holder.mTitle.setText(specialInterest.mTitle);
        if (mBitmapCache == null) {
            mBitmapCache = CoversGridAdapter.createBitmapCache();
        }
        // Each interest has its own file under the app's cache directory; interest 7 maps to the
        // file interests/7 there.
        File imageFile = new File(parent.getContext().getCacheDir(), "interests/" + specialInterest.mId);
        // The target width is the image view's layout width as the layout declares it.
        CoversGridAdapter.loadImage(holder.mImage, imageFile.getAbsolutePath(), specialInterest.mImageUrl,
                holder.mImage.getLayoutParams().width, mBitmapCache);

        // A new listener is set on every bind and replaces the one from the row's previous item,
        // so a recycled row posts its current interest's url.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interest is captured as final when the row is bound, so a tap posts the url
                // of the interest bound last to that row.
                EventBusProvider.getInstance().post(new SpecialInterestEvent(specialInterest.mUrl));
            }
        });

        return convertView;
    }

    @Override
    public int getTitle() {
        return R.string.button_text_social_media;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_share;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SHARING;
    }

    private static class ViewHolder {
        TextView mTitle;
        ImageView mImage;
    }
}
