package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in of the SlidingMenu library's FragmentActivity: its window holds a SlidingMenu, and
 * setContentView places the content inside it. The wrapper is installed on the first
 * setContentView or setBehindContentView, so window features can still be requested after
 * onCreate. Back closes a shown menu.
 */
public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing here checks that both setContentView and setBehindContentView were called; the
        // SlidingMenu library's activity throws IllegalStateException after onCreate when one is
        // missing.
        mSlidingMenu = new SlidingMenu(this);
    }

    private void attachSlidingMenu() {
        if (mSlidingMenu.getParent() == null) {
            super.setContentView(mSlidingMenu);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        attachSlidingMenu();
        mSlidingMenu.getContent().removeAllViews();
        getLayoutInflater().inflate(layoutResId, mSlidingMenu.getContent(), true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        attachSlidingMenu();
        mSlidingMenu.getContent().removeAllViews();
        mSlidingMenu.getContent().addView(view, params);
    }

    /**
     * Sets the primary menu; a later SlidingMenu.setMenu replaces it.
     */
    public void setBehindContentView(int layoutResId) {
        attachSlidingMenu();
        mSlidingMenu.setMenu(layoutResId);
    }

    public void setBehindContentView(View view) {
        attachSlidingMenu();
        mSlidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void onBackPressed() {
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
