package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a page image; mIsHighQuality tells whether the full-resolution bitmap is loaded.
 */
public class ImageZoomView extends ImageView {

    public boolean mIsHighQuality;

    public ImageZoomView(Context context) {
        super(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
