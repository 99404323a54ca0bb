/*
 * Keeps a position taken once from an ImageZoomView and three flags that together decide
 * visibility through isAllowed. calcPosition records the page centre, width and top, after which
 * setNormalPagePosition or setLastPagePosition place the button. showIfAllowed and hide set the
 * hidden flag, while animateIfAllowed tracks the zoom and fades in or out. Each show path first
 * cancels the running animation, so a pending fade-out cannot turn a shown button GONE.
 */
package com.zaltafen.pmx_client.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zaltafen.pmx_client.listener.OnInteractionChangedListener.ZoomMode;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Bookmark toggle at the top right corner of the shown page image; selected while the page is
 * bookmarked. It starts hidden, is placed once from a loaded page image and is shown only while
 * bookmarks are enabled, the page is zoomed out and it was not hidden (payment page).
 */
public class PmxBookmarkButton extends IconView {

    private static final long FADE_DURATION = 300L;

    /**
     * False until calcPosition succeeds; until then setPosition does nothing and isAllowed is
     * false.
     */
    private boolean mIsPositionSet;
    private boolean mIsZoomedIn;
    private boolean mIsHidden;
    private float mPageCenterX;
    private float mPageWidth;
    private float mPageTop;

    public PmxBookmarkButton(Context context) {
        super(context);
        init();
    }

    public PmxBookmarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setVisibility(View.GONE);
    }

    public boolean isPositionSet() {
        return mIsPositionSet;
    }

    /**
     * Takes the page geometry from the image. A wider than high image is a spread of two pages,
     * otherwise it is one page. The image is assumed to start at the left of this button's parent,
     * the pager's page may be scrolled away.
     */
    public void calcPosition(ImageZoomView pageImage) {
        RectF rect = pageImage.getBaseImageRect();
        View parent = (View) getParent();
        // Before layout or without a decoded image there is no geometry, so any earlier position
        // is kept.
        if (rect.isEmpty() || parent == null || pageImage.getWidth() == 0) {
            return;
        }

        int[] imageLocation = new int[2];
        int[] parentLocation = new int[2];
        pageImage.getLocationInWindow(imageLocation);
        parent.getLocationInWindow(parentLocation);
        int pageViewWidth = pageImage.getWidth();
        // Positive modulo folds the offset into one page width: e.g. width 800 and offset -1700
        // give ((-100) + 800) % 800 = 700.
        int offsetX = ((imageLocation[0] - parentLocation[0]) % pageViewWidth + pageViewWidth) % pageViewWidth;

        mPageCenterX = offsetX + rect.centerX();
        // E.g. a 1600x1000 base rect is a spread, so one page is 800 wide; a 700x1000 rect is one
        // page of 700.
        mPageWidth = rect.width() > rect.height() ? rect.width() / 2 : rect.width();
        // Only the horizontal offset is folded; the top is taken relative to the parent as it is.
        mPageTop = imageLocation[1] - parentLocation[1] + rect.top;
        mIsPositionSet = true;
        setNormalPagePosition();
    }

    /**
     * At the right edge of a spread in landscape, of the single page in portrait.
     */
    public void setNormalPagePosition() {
        // E.g. centre 500 and page 400 give a right edge of 700 in portrait and 900 in landscape.
        setPosition(Utils.isDeviceInPortrait() ? mPageCenterX + mPageWidth / 2 : mPageCenterX + mPageWidth);
    }

    /**
     * At the right edge of the last page, shown alone in the middle in landscape.
     */
    public void setLastPagePosition() {
        setPosition(mPageCenterX + mPageWidth / 2);
    }

    private void setPosition(float pageRight) {
        if (mIsPositionSet) {
            // Before its first layout the width is 0; measure(0, 0) is unspecified in both axes
            // and yields the wrap size.
            if (getMeasuredWidth() == 0) {
                measure(0, 0);
            }
            // Right-aligns the button to the page edge and puts its top on the page top.
            setX(pageRight - getMeasuredWidth());
            setY(mPageTop);
        }
    }

    private boolean isAllowed() {
        // The branding flag is read on every call, so a change applies from the next show.
        return mIsPositionSet && !mIsZoomedIn && !mIsHidden && Branding.getBoolean("bookmarks_enabled");
    }

    public void showIfAllowed() {
        // The hidden flag is cleared even when showing is not allowed, so a later zoom-out can
        // fade the button in.
        mIsHidden = false;
        if (isAllowed()) {
            animate().cancel();
            // Full alpha undoes a fade-out stopped halfway.
            setAlpha(1f);
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        // Stays hidden across zoom changes until showIfAllowed is called.
        mIsHidden = true;
        animate().cancel();
        setVisibility(View.GONE);
    }

    public void animateInIfAllowed() {
        if (isAllowed()) {
            animate().cancel();
            // Alpha starts at 0 only when not yet visible, so a half-faded button continues from
            // its current alpha without flicker.
            if (getVisibility() != View.VISIBLE) {
                setAlpha(0f);
                setVisibility(View.VISIBLE);
            }
            // setListener(null) drops the fade-out listener, which the view's animator would
            // otherwise keep and use to set GONE at the end.
            animate().alpha(1f).setDuration(FADE_DURATION).setListener(null);
        }
    }

    /**
     * Fades out when the page is zoomed in and back in when it is zoomed out.
     */
    public void animateIfAllowed(ZoomMode mode) {
        // The zoom state is stored before the branch so isAllowed sees it.
        mIsZoomedIn = mode == ZoomMode.ZOOMED_IN;
        if (mIsZoomedIn) {
            animateOut();
        } else {
            animateInIfAllowed();
        }
    }

    private void animateOut() {
        // A button that is not visible needs no fade, so its visibility stays as it is.
        if (getVisibility() == View.VISIBLE) {
            animate().cancel();
            animate().alpha(0f).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                }
            });
        }
    }
}
