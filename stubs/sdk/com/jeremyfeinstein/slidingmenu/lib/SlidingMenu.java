package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in of the SlidingMenu UI library: a FrameLayout holding the activity's content and two
 * menu panels. A shown menu panel (VISIBLE) lies over the content on its side and leaves the behind
 * offset of the content uncovered; a touch there closes it. The primary menu is on the left, or on
 * the right in mode RIGHT; the secondary menu is on the right. Menus are inflated with the
 * activity's own LayoutInflater, so fragments in menu layouts belong to the activity. There is no
 * sliding animation, swipe gesture, shadow or fade.
 */
public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final Activity mActivity;
    private final FrameLayout mContent;
    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private int mMode = LEFT;
    private int mBehindOffset;
    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        mActivity = activity;
        mContent = addPanel(false);
        mMenu = addPanel(true);
        mSecondaryMenu = addPanel(true);
        placeMenus();
    }

    private FrameLayout addPanel(boolean isMenu) {
        FrameLayout panel = new FrameLayout(mActivity);
        panel.setId(View.generateViewId());
        if (isMenu) {
            panel.setVisibility(View.GONE);
            // Touches on a shown menu must not reach the content below it.
            panel.setClickable(true);
        }
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return panel;
    }

    private void placeMenus() {
        placeMenu(mMenu, mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        placeMenu(mSecondaryMenu, Gravity.RIGHT);
    }

    private void placeMenu(View panel, int gravity) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
        if (gravity == Gravity.LEFT) {
            params.rightMargin = mBehindOffset;
        } else {
            params.leftMargin = mBehindOffset;
        }
        panel.setLayoutParams(params);
    }

    /**
     * The panel that holds the activity's content.
     */
    public FrameLayout getContent() {
        return mContent;
    }

    public void setMode(int mode) {
        mMode = mode;
        placeMenus();
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        placeMenus();
    }

    public void setMenu(int layoutResId) {
        setPanelView(mMenu, mActivity.getLayoutInflater().inflate(layoutResId, mMenu, false));
    }

    public void setMenu(View view) {
        setPanelView(mMenu, view);
    }

    public void setSecondaryMenu(int layoutResId) {
        setPanelView(mSecondaryMenu, mActivity.getLayoutInflater().inflate(layoutResId, mSecondaryMenu, false));
    }

    private void setPanelView(FrameLayout panel, View view) {
        panel.removeAllViews();
        panel.addView(view);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /** No shadow is drawn. */
    public void setShadowDrawable(int resId) {
    }

    /** No shadow is drawn. */
    public void setSecondaryShadowDrawable(int resId) {
    }

    /** No shadow is drawn. */
    public void setShadowWidth(int pixels) {
    }

    /** The content is not faded. */
    public void setFadeDegree(float degree) {
    }

    /** There are no swipe gestures, so the touch mode changes nothing. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** There are no swipe gestures, so no view needs to be ignored. */
    public void addIgnoredView(View view) {
    }

    public boolean isMenuShowing() {
        return mMenu.getVisibility() == View.VISIBLE || isSecondaryMenuShowing();
    }

    public boolean isSecondaryMenuShowing() {
        return mSecondaryMenu.getVisibility() == View.VISIBLE;
    }

    public void showMenu(boolean animate) {
        show(mMenu);
    }

    public void showSecondaryMenu(boolean animate) {
        show(mSecondaryMenu);
    }

    public void showContent() {
        show(null);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu(animate);
        }
    }

    private void show(View menu) {
        boolean changed = (menu == null ? isMenuShowing() : menu.getVisibility() != View.VISIBLE);
        mMenu.setVisibility(menu == mMenu ? View.VISIBLE : View.GONE);
        mSecondaryMenu.setVisibility(menu == mSecondaryMenu ? View.VISIBLE : View.GONE);
        if (!changed) {
            return;
        }
        if (menu != null && mOnOpenedListener != null) {
            mOnOpenedListener.onOpened();
        } else if (menu == null && mOnClosedListener != null) {
            mOnClosedListener.onClosed();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View shown = isSecondaryMenuShowing() ? mSecondaryMenu : (isMenuShowing() ? mMenu : null);
        if (shown != null && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (event.getX() < shown.getLeft() || event.getX() >= shown.getRight())) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
