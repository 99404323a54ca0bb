/*
 * Decodes the widget's local image file with ImageWidgetFragment's scaling helper and shows it in
 * a zoomable view. A file that cannot be decoded is raised as an IOException from initViews
 * instead of leaving an empty view.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.graphics.Bitmap;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.ImageWidgetFragment;
import com.zaltafen.pmx_client.views.ImageZoomView;

import java.io.IOException;

/**
 * Shows the image file of an IMAGE_CLIPPING widget in a zoomable view.
 */
public class ImageClippingActivity extends BaseWidgetActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_clipping;
    }

    @Override
    protected void initViews() throws Exception {
        Bitmap bitmap = ImageWidgetFragment.decodeScaledBitmap(mWidget.getLocalFilePath());
        // A null bitmap means the file could not be decoded; throwing passes the failure, with the
        // path, to whatever calls initViews.
        if (bitmap == null) {
            throw new IOException("image not decodable: " + mWidget.getLocalFilePath());
        }
        ImageZoomView image = (ImageZoomView) findViewById(R.id.activity_image_clipping_image);
        image.setImageBitmap(bitmap);
    }
}
