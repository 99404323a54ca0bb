/*
 * Adds an on/off switch for swiping to ViewPager. While it is off, the pager neither intercepts
 * nor handles touch events, so its pages stay put and the touches go to the views inside the
 * current page.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, e.g. while a page is zoomed in.
 */
public class PmxViewPager extends ViewPager {

    /**
     * Starts true, so a new pager swipes like a plain ViewPager until setPagingEnabled(false) is
     * called.
     */
    private boolean mIsPagingEnabled = true;

    public PmxViewPager(Context context) {
        super(context);
    }

    public PmxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mIsPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The flag is checked first, so with paging off super never sees the start of a drag that
        // it could later take over from a child.
        return mIsPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsPagingEnabled && super.onTouchEvent(event);
    }
}
