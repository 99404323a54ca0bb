/*
 * Pairs a placeholder bitmap with the task of type T that loads the real image, so the drawable
 * set on a view leads back to its loader.
 */
package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that an image view shows while its bitmap is decoded. It holds a weak
 * reference to the worker task, so the view can find and cancel the task it belongs to.
 */
public class AsyncDrawable<T> extends BitmapDrawable {

    /**
     * Weak, so the task can be garbage-collected while the view still shows the placeholder.
     * getWorkerTask then returns null.
     */
    private final WeakReference<T> mWorkerTaskReference;

    public AsyncDrawable(Resources resources, Bitmap placeHolderBitmap, T workerTask) {
        super(resources, placeHolderBitmap);
        mWorkerTaskReference = new WeakReference<T>(workerTask);
    }

    public T getWorkerTask() {
        return mWorkerTaskReference.get();
    }
}
