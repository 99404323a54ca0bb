/*
 * Shows the image file of one widget in an ImageView. The file is decoded at a reduced sample
 * size, so a large file is not loaded at full resolution. newInstance stores only the widget's
 * local path in the arguments. onCreateView reads that path back, decodes it through
 * decodeScaledBitmap, and shows a short toast instead when decoding gives null.
 */
package com.zaltafen.pmx_client.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * One page of the image gallery: the image file of one image widget, scaled down to the screen.
 */
public class ImageWidgetFragment extends BaseFragment {

    private static final String ARG_LOCAL_FILE_PATH = "local_file_path";

    public static ImageWidgetFragment newInstance(Widget widget) {
        Bundle args = new Bundle();
        // Only the path is kept, not the widget, so the arguments stay a plain Bundle.
        args.putString(ARG_LOCAL_FILE_PATH, widget.getLocalFilePath());
        ImageWidgetFragment fragment = new ImageWidgetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The path comes from the arguments, which the fragment manager restores when the fragment
        // is recreated.
        Bitmap bitmap = decodeScaledBitmap(getArguments().getString(ARG_LOCAL_FILE_PATH));
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            toastShort(R.string.toast_error_widget_is_corrupt);
        }
        return image;
    }

    /**
     * Decodes the image file with the largest power-of-two sample size that keeps it at least as
     * large as the screen. Returns null for a missing or undecodable file.
     */
    public static Bitmap decodeScaledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the bounds into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = PMXApplication.getDisplayMetrics();
        int sampleSize = 1;
        // Both sides must still cover the screen at the doubled size. Example: a 4320x7680 file on
        // a 1080x1920 screen passes at 2 (2160x3840) and at 4 (1080x1920), then fails at 8 (540),
        // so the sample size is 4. A file too small for the screen keeps the sample size at 1.
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        // The same options object is reused for the real decode, now with the sample size set.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
