package com.zaltafen.pmx_client.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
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
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Lists the special interests with their image and title. A tap on a row posts a
 * SpecialInterestEvent with the interest's url.
 */
public class ToolbarSpecialInterestsAdapter extends BaseToolbarAdapter<SpecialInterest> {
    private static final String LOG_TAG = ToolbarSpecialInterestsAdapter.class.getSimpleName();

    public ToolbarSpecialInterestsAdapter(List<SpecialInterest> specialInterests) {
        super(specialInterests);
    }

    @Override
    public long getItemId(int position) {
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
        loadImage(holder.mImage, specialInterest.mImageUrl);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusProvider.getInstance().post(new SpecialInterestEvent(specialInterest.mUrl));
            }
        });

        return convertView;
    }

    /**
     * The url is kept as the view's tag, so a recycled row ignores an image that arrives for the
     * interest it showed before.
     */
    private void loadImage(final ImageView imageView, final String imageUrl) {
        imageView.setImageDrawable(null);
        imageView.setTag(imageUrl);
        if (imageUrl == null || imageUrl.isEmpty()) {
            return;
        }

        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream inputStream = new URL(imageUrl).openStream()) {
                    return BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    Log.e(LOG_TAG, ":: loadImage ::" + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && imageUrl.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, new Void[]{});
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
