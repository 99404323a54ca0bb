/*
 * Loads a reader page bitmap on a worker thread and puts it into an ImageZoomView on the main
 * thread. The view's drawable, an AsyncDrawable, points back at the task meant for it.
 * cancelPotentialWork reads that link before a new load starts, and onPostExecute checks it so
 * that a task superseded in the meantime drops its bitmap. setCallback has to be called before
 * execution, since onPostExecute reports through the listener without a null check.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.AlphaAnimation;

import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.views.ImageZoomView;

import java.lang.ref.WeakReference;

/**
 * Decodes the image of a page, or of two pages side by side, with the given inSampleSize and
 * sets it on the image view. Executed with the prime and the second image path; a null second
 * path gives a single page, a null prime path leaves the left half empty.
 */
public class PageBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = PageBitmapWorkerTask.class.getSimpleName();

    /**
     * Fade-in length in milliseconds, the unit AlphaAnimation.setDuration takes.
     */
    private static final long FADE_IN_DURATION = 300L;

    /**
     * Weak, so a pending decode does not keep a discarded view alive.
     */
    private final WeakReference<ImageZoomView> mImageViewReference;
    private final int mInSampleSize;
    private final boolean mAnimate;
    private OnPageLoadedListener mListener;
    /**
     * Written on the worker thread in doInBackground and read on the main thread by
     * cancelPotentialWork, hence volatile. It stays null until the task starts running, so a task
     * that is only queued is always cancelled.
     */
    private volatile String mPrimeImagePath;

    public PageBitmapWorkerTask(ImageZoomView imageView, int inSampleSize, boolean animate) {
        mImageViewReference = new WeakReference<ImageZoomView>(imageView);
        mInSampleSize = inSampleSize;
        mAnimate = animate;
    }

    public void setCallback(OnPageLoadedListener listener) {
        mListener = listener;
    }

    /**
     * Cancels the decode running for the image view unless it decodes the same prime path.
     * Returns false when that same work is still in progress, or when the view has no size yet:
     * its first layout loads it.
     */
    public static boolean cancelPotentialWork(String primeImagePath, ImageZoomView imageView) {
        // A view that has not been laid out reports zero size; answering false keeps the caller
        // from starting a decode now.
        if (imageView != null && (imageView.getWidth() == 0 || imageView.getHeight() == 0)) {
            return false;
        }
        PageBitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            String taskPath = task.mPrimeImagePath;
            // An equal prime path means the running task already decodes this page; the second
            // path is not compared, so a request differing only in its right page keeps the old
            // task.
            if (taskPath != null && taskPath.equals(primeImagePath)) {
                return false;
            }
            // cancel(true) may interrupt the worker; decodePage also checks isCancelled before
            // each decode, and AsyncTask skips onPostExecute for a cancelled task.
            task.cancel(true);
        }
        return true;
    }

    /**
     * Follows view to AsyncDrawable to worker task; any other drawable, such as the BitmapDrawable
     * left by setImageBitmap, means no task is pending.
     */
    private static PageBitmapWorkerTask getBitmapWorkerTask(ImageZoomView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                Object task = ((AsyncDrawable<?>) drawable).getWorkerTask();
                if (task instanceof PageBitmapWorkerTask) {
                    return (PageBitmapWorkerTask) task;
                }
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        // Stored before decoding so that cancelPotentialWork can see which page this task is
        // working on.
        mPrimeImagePath = paths[0];
        String secondImagePath = paths.length > 1 ? paths[1] : null;
        try {
            Bitmap primePage = decodePage(mPrimeImagePath);
            if (secondImagePath == null) {
                return primePage;
            }
            Bitmap secondPage = decodePage(secondImagePath);
            // Fails the spread when the right page did not decode, or when a prime path was given
            // but its decode failed; only a null prime path lets a missing left page through to
            // combinePages.
            if (secondPage == null || (mPrimeImagePath != null && primePage == null)) {
                return null;
            }
            return combinePages(primePage, secondPage);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, ":: doInBackground :: OutOfMemoryError while decoding " + mPrimeImagePath);
            return null;
        }
    }

    private Bitmap decodePage(String path) {
        // A cancelled task skips the decode, and the null it returns ends doInBackground as a
        // failure.
        if (path == null || isCancelled()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 keeps every second pixel in each direction, e.g. a 2000x3000 page decodes
        // to 1000x1500, a quarter of the memory; 1 means full resolution.
        options.inSampleSize = mInSampleSize;
        // decodeFile returns null for a missing or undecodable file, which doInBackground treats
        // as a failure.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Without a left page its half stays transparent, as wide as the right page.
     */
    private Bitmap combinePages(Bitmap leftPage, Bitmap rightPage) {
        // Left 800x1200 and right 820x1180 give a 1620x1200 spread with the right page drawn at
        // x=800; with no left page, a right page of 820x1180 gives a 1640x1180 spread drawn from
        // x=820.
        int leftWidth = leftPage == null ? rightPage.getWidth() : leftPage.getWidth();
        int height = leftPage == null ? rightPage.getHeight() : Math.max(leftPage.getHeight(), rightPage.getHeight());
        Bitmap spread = Bitmap.createBitmap(leftWidth + rightPage.getWidth(), height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(spread);
        if (leftPage != null) {
            canvas.drawBitmap(leftPage, 0, 0, null);
            // Both source bitmaps are recycled once drawn, so neither may be used after
            // combinePages; only the spread survives.
            leftPage.recycle();
        }
        canvas.drawBitmap(rightPage, leftWidth, 0, null);
        rightPage.recycle();
        return spread;
    }

    /**
     * Only the task the view still waits for sets its bitmap.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageZoomView imageView = mImageViewReference.get();
        // A null bitmap covers failed decodes, cancellation checks and out-of-memory; a view
        // already collected counts as a failure too.
        if (bitmap == null || imageView == null) {
            mListener.onPageLoadingFailed();
            return;
        }

        // A superseded task drops its bitmap silently: neither the view nor the listener hears of
        // it.
        if (getBitmapWorkerTask(imageView) == this) {
            imageView.setImageBitmap(bitmap);
            // Marks the view as showing full resolution only for inSampleSize 1; any sampled
            // decode leaves it false.
            imageView.mIsHighQuality = mInSampleSize == 1;
            if (mAnimate) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(FADE_IN_DURATION);
                imageView.startAnimation(fadeIn);
            }
            // The reader hides the boxes of the page it shows, so an off-screen page's load is not told.
            if (imageView.mIsShownPage) {
                mListener.onPageBitmapLoaded(imageView);
            }
        }
    }
}
