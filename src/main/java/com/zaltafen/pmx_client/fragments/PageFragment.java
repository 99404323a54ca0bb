/*
 * Builds one reader page around an ImageZoomView. A hotzone view is created for each widget, first
 * for the prime page and then for the second page. The hotzones are placed over the image once the
 * view has a size, using the page sizes and the widget coordinates. Taps on the image are
 * hit-tested against the hotzones and posted on the event bus, either as a click with the widget
 * id or as a miss. Video and audio play inside the hotzone container and are stopped on pause and
 * whenever the page stops being the shown one. mHotzones is filled in onCreateView and cleared in
 * onDestroyView, so the hotzone methods find nothing while there is no view.
 */
package com.zaltafen.pmx_client.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;
import com.zaltafen.pmx_client.views.ImageZoomView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of the reader's pager: the image of a page, or of two pages side by side, with the
 * widgets of the pages as hotzones over it. A null prime page leaves the left half empty (the first
 * page in landscape), a null second page shows the prime page alone. Videos and audios of widgets
 * play in place.
 */
public class PageFragment extends BaseFragment implements ImageZoomView.OnImageTapListener {

    private static final String LOG_TAG = PageFragment.class.getSimpleName();

    /**
     * This is the resting alpha when the highlight preference is on. With the preference off,
     * hotzones rest fully transparent and are seen only while flashing.
     */
    private static final float HOTZONE_HIGHLIGHTED_ALPHA = 0.5f;
    private static final long HOTZONE_FLASH_DURATION = 700L;
    private static final int SEARCH_RESULT_FLASH_COUNT = 3;
    private static final long CONTROL_ANIMATION_DURATION = 400L;

    /**
     * mImageView is null until onCreateView runs, and onDestroyView does not clear it.
     */
    public ImageZoomView mImageView;
    /**
     * A path is null when its page is null or when the page's getImagePath threw. areImagesOnDisk
     * counts a null path as present.
     */
    public String mPrimeImagePath;
    public String mSecondImagePath;

    private Page mPrimePage;
    private Page mSecondPage;
    private OnInteractionChangedListener mInteractionListener;

    private View mLayout;
    private RelativeLayout mHotzoneContainer;
    private final List<Hotzone> mHotzones = new ArrayList<Hotzone>();
    /**
     * Video views are keyed by widget id, so a second tap on the same widget pauses or resumes it
     * instead of adding another view.
     */
    private final Map<Long, VideoView> mVideoViews = new HashMap<Long, VideoView>();
    private MediaPlayer mMediaPlayer;
    /**
     * This is the id of the widget whose audio mMediaPlayer holds. It has meaning only while
     * mMediaPlayer is non-null.
     */
    private long mAudioWidgetId;

    /**
     * A widget's area over the image, with the play control of a video or audio widget.
     */
    private static class Hotzone {
        Widget mWidget;
        View mView;
        /**
         * mControl is null for every widget type other than video and audio.
         */
        TextView mControl;
        /**
         * True for widgets of the second page, which layoutHotzones shifts right by the width of
         * the left half.
         */
        boolean mIsOnRightPage;
    }

    /**
     * The pages are kept as fields: the reader saves no instance state, so the fragment is always
     * made anew by the adapter.
     */
    public static PageFragment newInstance(Page primePage, Page secondPage) {
        PageFragment fragment = new PageFragment();
        fragment.mPrimePage = primePage;
        fragment.mSecondPage = secondPage;
        fragment.mPrimeImagePath = getImagePath(primePage);
        fragment.mSecondImagePath = getImagePath(secondPage);

        return fragment;
    }

    /**
     * Any exception from the page is logged and turned into a null path, so newInstance does not
     * fail for a page without an image.
     */
    private static String getImagePath(Page page) {
        try {
            return page == null ? null : page.getImagePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getImagePath ::", e);
            return null;
        }
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mInteractionListener = listener;
    }

    /*
     * Lifecycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.page_fragment, container, false);
        mHotzoneContainer = (RelativeLayout) mLayout.findViewById(R.id.page_fragment_hotzone_container);

        mImageView = (ImageZoomView) mLayout.findViewById(R.id.page_fragment_image);
        // The flag is copied here because setUserVisibleHint may run before the view exists, while
        // mImageView is still null.
        mImageView.mIsShownPage = getUserVisibleHint();
        mImageView.setOnInteractionChangedListener(mInteractionListener);
        mImageView.setOnImageTapListener(this);
        mImageView.setOverlayView(mHotzoneContainer);
        mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // Only a real change of size lays the hotzones out again; passes that keep the
                // size, such as plain moves, do nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    // Posted: hotzones resized within this layout pass would keep their old measure.
                    mHotzoneContainer.post(new Runnable() {

                        @Override
                        public void run() {
                            // Positions depend only on the view size and the page sizes, so this
                            // runs even before any image is loaded.
                            layoutHotzones();
                            // The first load waits for the view's size, which its placeholder is drawn at.
                            if (mImageView.getDrawable() == null && isAdded()) {
                                ((ReaderActivity) getActivity()).loadBitmap(PageFragment.this);
                            }
                        }
                    });
                }
            }
        });

        // The hotzones are created before the first layout, so the posted layoutHotzones has views
        // to place.
        initHotzones();
        initProgressContainer();

        return mLayout;
    }

    /**
     * A page that is no longer the shown one is zoomed out and its media stop.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mImageView != null) {
            mImageView.mIsShownPage = isVisibleToUser;
        }
        // mLayout is nulled in onDestroyView, while mImageView is not. The layout is therefore the
        // check that a view still exists before resetting the zoom.
        if (!isVisibleToUser && mLayout != null) {
            mImageView.resetZoom();
            removeAllVideoViewsIfNeeded();
            releaseAudio();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Media stop on pause even when this page remains the shown one.
        removeAllVideoViewsIfNeeded();
        releaseAudio();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The hotzone views belonged to the destroyed layout. A new view rebuilds them through
        // initHotzones.
        mHotzones.clear();
        mLayout = null;
    }

    /*
     * Progress and no-network texts
     */

    private void initProgressContainer() {
        // When every existing page image is on disk, both texts are hidden. Otherwise the network
        // check in handleShowProgressContainer decides which one shows.
        if (areImagesOnDisk()) {
            hideProgressContainer();
            hideNoNetworkText();
        } else {
            handleShowProgressContainer();
        }
    }

    private boolean areImagesOnDisk() {
        // A missing page has a null path, which counts as present, so a single page or the empty
        // left half never waits. Example: a null prime path and a second image on disk give true.
        return (mPrimeImagePath == null || FileHelper.isFile(mPrimeImagePath))
                && (mSecondImagePath == null || FileHelper.isFile(mSecondImagePath));
    }

    /**
     * With a network the page is shown as loading; without one the no-network text and the
     * download button are shown instead.
     */
    public void handleShowProgressContainer() {
        // This can be called at any time; before onCreateView or after onDestroyView it does
        // nothing.
        if (mLayout == null) {
            return;
        }

        boolean isNetworkAvailable = NetworkHelper.isNetworkAvailable();
        mLayout.findViewById(R.id.page_fragment_progress_container).setVisibility(
                isNetworkAvailable ? View.VISIBLE : View.GONE);
        mLayout.findViewById(R.id.page_fragment_no_network_container).setVisibility(
                isNetworkAvailable ? View.GONE : View.VISIBLE);
    }

    public void hideProgressContainer() {
        if (mLayout != null) {
            mLayout.findViewById(R.id.page_fragment_progress_container).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the no-network text together with its download button.
     */
    public void hideNoNetworkText() {
        if (mLayout != null) {
            mLayout.findViewById(R.id.page_fragment_no_network_container).setVisibility(View.GONE);
        }
    }

    public boolean isHighQualityLoaded() {
        // Returns false before the view exists.
        return mImageView != null && mImageView.mIsHighQuality;
    }

    /*
     * Hotzones
     */

    private void initHotzones() {
        // The list is cleared first so a recreated view never keeps the old hotzones. The prime
        // page's hotzones are added first, so those of the second page are searched first by
        // findHotzoneAt.
        mHotzones.clear();
        addHotzones(mPrimePage, false);
        addHotzones(mSecondPage, true);
    }

    private void addHotzones(Page page, boolean isOnRightPage) {
        if (page == null) {
            return;
        }

        // The preference is read once per page here, and flashHotzone reads it again, so a flash
        // ends at the current setting.
        float restingAlpha = PreferencesHelper.isHotzonesHighlightedEnabled() ? HOTZONE_HIGHLIGHTED_ALPHA : 0f;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Widget widget : page.getWidgets()) {
            Hotzone hotzone = new Hotzone();
            hotzone.mWidget = widget;
            hotzone.mIsOnRightPage = isOnRightPage;

            hotzone.mView = new View(getActivity());
            hotzone.mView.setBackgroundResource(R.drawable.hotzone_background);
            hotzone.mView.setAlpha(restingAlpha);
            // The view stays 0x0 until layoutHotzones gives it the real size.
            mHotzoneContainer.addView(hotzone.mView, new RelativeLayout.LayoutParams(0, 0));

            if (widget.getType() == WidgetType.VIDEO || widget.getType() == WidgetType.AUDIO) {
                hotzone.mControl = (TextView) inflater.inflate(R.layout.widget_control, mHotzoneContainer, false);
                // The control stays invisible until animateWidgetsControls pops it in.
                hotzone.mControl.setVisibility(View.INVISIBLE);
                mHotzoneContainer.addView(hotzone.mControl);
            }
            mHotzones.add(hotzone);
        }
    }

    /**
     * Places the hotzones onto the image as the worker draws it: fitted into the view, with the
     * pages side by side and an empty left half as wide as the right page.
     */
    private void layoutHotzones() {
        // The width of the prime page sizes the left half. When the prime page is null, the right
        // page's width is used, so the empty left half is as wide as the right page.
        Page sizePage = mPrimePage != null ? mPrimePage : mSecondPage;
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        if (sizePage == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }

        int leftWidth = sizePage.mWidth;
        // Example: two 1000x1400 pages give 2000x1400 content. In a 1600x1200 view, scale =
        // min(0.8, 0.857) = 0.8, so the content is 1600x1120 with offsetX 0 and offsetY 40.
        int contentWidth = mSecondPage == null ? leftWidth : leftWidth + mSecondPage.mWidth;
        int contentHeight = Math.max(mPrimePage == null ? 0 : mPrimePage.mHeight,
                mSecondPage == null ? 0 : mSecondPage.mHeight);
        // Pages without a size leave every hotzone unplaced and avoid a division by zero.
        if (contentWidth == 0 || contentHeight == 0) {
            return;
        }

        float scale = Math.min((float) viewWidth / contentWidth, (float) viewHeight / contentHeight);
        float offsetX = (viewWidth - contentWidth * scale) / 2;
        float offsetY = (viewHeight - contentHeight * scale) / 2;

        for (Hotzone hotzone : mHotzones) {
            Widget widget = hotzone.mWidget;
            // In the example above, a right-page widget at mX 100 lands at x = 0 + (1000 + 100) *
            // 0.8 = 880.
            int pageOffset = hotzone.mIsOnRightPage && mSecondPage != null ? leftWidth : 0;
            int x = Math.round(offsetX + (pageOffset + widget.mX) * scale);
            int y = Math.round(offsetY + widget.mY * scale);
            int width = Math.round(widget.mWidth * scale);
            int height = Math.round(widget.mHeight * scale);

            hotzone.mView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            UiUtils.setPosition(hotzone.mView, x, y);

            if (hotzone.mControl != null) {
                // measure(0, 0) is UNSPECIFIED in both directions and gives the control's natural
                // size. That size centres the control on its hotzone before the control has been
                // laid out.
                hotzone.mControl.measure(0, 0);
                UiUtils.setPosition(hotzone.mControl, x + (width - hotzone.mControl.getMeasuredWidth()) / 2,
                        y + (height - hotzone.mControl.getMeasuredHeight()) / 2);
            }
        }
    }

    @Override
    public void onImageTap(float x, float y) {
        // Each tap posts exactly one event: the widget id on a hit, or HotzoneClickMissedEvent on
        // a miss.
        Hotzone hotzone = findHotzoneAt((int) x, (int) y);
        if (hotzone != null) {
            EventBusProvider.getInstance().post(new HotzoneClickEvent(hotzone.mWidget.mId));
        } else {
            EventBusProvider.getInstance().post(new HotzoneClickMissedEvent());
        }
    }

    /**
     * The hotzone added last lies on top, so it is found first.
     */
    private Hotzone findHotzoneAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = mHotzones.size() - 1; i >= 0; i--) {
            View view = mHotzones.get(i).mView;
            // Rect.contains is false for an empty rect, so a hotzone still at 0x0 is never hit.
            rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (rect.contains(x, y)) {
                return mHotzones.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first hotzone with that widget id, or null when the widget has none on this page
     * or the view is gone.
     */
    private Hotzone findHotzone(long widgetId) {
        for (Hotzone hotzone : mHotzones) {
            if (hotzone.mWidget.mId == widgetId) {
                return hotzone;
            }
        }
        return null;
    }

    /**
     * Flashes every hotzone once.
     */
    public void animateHotzones() {
        for (Hotzone hotzone : mHotzones) {
            flashHotzone(hotzone, 1);
        }
    }

    /**
     * Flashes the hotzone of the widget a search result points to.
     */
    public void animateSearchResult(long widgetId) {
        Hotzone hotzone = findHotzone(widgetId);
        if (hotzone != null) {
            flashHotzone(hotzone, SEARCH_RESULT_FLASH_COUNT);
        }
    }

    private void flashHotzone(Hotzone hotzone, int count) {
        float restingAlpha = PreferencesHelper.isHotzonesHighlightedEnabled() ? HOTZONE_HIGHLIGHTED_ALPHA : 0f;
        // The animation goes from the resting alpha to fully opaque and back, so the hotzone ends
        // where it rests.
        ObjectAnimator animator = ObjectAnimator.ofFloat(hotzone.mView, "alpha", restingAlpha, 1f, restingAlpha);
        animator.setDuration(HOTZONE_FLASH_DURATION);
        // The first run is not counted as a repeat. A count of 3 gives one run plus two repeats,
        // each lasting 700 ms.
        animator.setRepeatCount(count - 1);
        animator.start();
    }

    /**
     * Pops in the play controls of the video and audio widgets.
     */
    public void animateWidgetsControls() {
        for (Hotzone hotzone : mHotzones) {
            if (hotzone.mControl != null) {
                TextView control = hotzone.mControl;
                control.setVisibility(View.VISIBLE);
                // Scaling from 0 with the overshoot interpolator grows the control slightly past
                // full size and then settles at 1.
                control.setScaleX(0f);
                control.setScaleY(0f);
                // The property animator starts by itself on the next frame, so no start call is
                // needed.
                control.animate().scaleX(1f).scaleY(1f).setDuration(CONTROL_ANIMATION_DURATION)
                        .setInterpolator(new OvershootInterpolator());
            }
        }
    }

    /*
     * Media
     */

    /**
     * Plays the widget's video over its hotzone; a video already shown is paused or resumed.
     * Throws when the video file is not on disk or the widget has no hotzone here.
     */
    public void handleVideoView(final Widget widget) throws WidgetNotFoundException {
        Hotzone hotzone = findHotzone(widget.mId);
        // Both checks run before any view is created, so a throwing call changes nothing.
        if (!widget.hasResourceOnDisk() || hotzone == null) {
            throw new WidgetNotFoundException();
        }

        VideoView videoView = mVideoViews.get(widget.mId);
        // An existing view means this widget's video is already shown, so a tap only toggles it.
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
            return;
        }

        View hotzoneView = hotzone.mView;
        videoView = new VideoView(getActivity());
        // The video takes the hotzone's current size and position. layoutHotzones never moves it
        // afterwards.
        videoView.setLayoutParams(new RelativeLayout.LayoutParams(hotzoneView.getWidth(), hotzoneView.getHeight()));
        UiUtils.setPosition(videoView, hotzoneView.getLeft(), hotzoneView.getTop());
        videoView.setMediaController(new MediaController(getActivity()));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the view is removed and forgotten, so the next tap creates a new
                // view that starts from the beginning.
                removeVideoView(widget.mId);
            }
        });
        videoView.setVideoPath(widget.getLocalFilePath());

        // The video view is added after the hotzone views, so it is drawn above them.
        mHotzoneContainer.addView(videoView);
        mVideoViews.put(widget.mId, videoView);
        videoView.start();
    }

    private void removeVideoView(long widgetId) {
        VideoView videoView = mVideoViews.remove(widgetId);
        if (videoView != null) {
            videoView.stopPlayback();
            mHotzoneContainer.removeView(videoView);
        }
    }

    public void removeAllVideoViewsIfNeeded() {
        // The keys are copied because removeVideoView removes entries while the loop runs, which a
        // live key iterator would reject.
        for (Long widgetId : new ArrayList<Long>(mVideoViews.keySet())) {
            removeVideoView(widgetId);
        }
    }

    /**
     * Plays the widget's audio file; a tap on the playing widget pauses or resumes it, another
     * audio widget replaces it. Throws when the audio file is not on disk.
     */
    public void handleAudioView(Widget widget) throws WidgetNotFoundException {
        if (!widget.hasResourceOnDisk()) {
            throw new WidgetNotFoundException();
        }

        // A tap on the widget whose player exists toggles pause and play instead of restarting.
        if (mMediaPlayer != null && mAudioWidgetId == widget.mId) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            } else {
                mMediaPlayer.start();
            }
            return;
        }

        // Any other audio is released first, so this page plays at most one audio at a time.
        releaseAudio();
        mMediaPlayer = new MediaPlayer();
        mAudioWidgetId = widget.mId;
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion releases the player and nulls mMediaPlayer, so the next tap on the
                // widget starts from the beginning.
                releaseAudio();
            }
        });
        try {
            mMediaPlayer.setDataSource(widget.getLocalFilePath());
            // prepare is synchronous and blocks the caller until the file is ready to play.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, ":: handleAudioView ::", e);
            // A failed source or prepare releases the player again, leaving no half-set player
            // behind.
            releaseAudio();
        }
    }

    private void releaseAudio() {
        // Does nothing without a player, so pause, visibility changes and completion can all call
        // it.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
