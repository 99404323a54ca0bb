/*
 * Supplies a view pager with one ImageWidgetFragment per widget of the given list, in list order,
 * and counts pages by the list size. The list is held by reference, so a change to it reaches the
 * pager only after the pager is told of the change.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zaltafen.pmx_client.fragments.ImageWidgetFragment;
import com.zaltafen.pmx_client.models.edition.Widget;

import java.util.List;

/**
 * Pages of the image gallery: one ImageWidgetFragment per image widget. Pages out of sight are
 * released, as a gallery may hold many images.
 */
public class ImageWidgetFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Widget> mWidgets;

    public ImageWidgetFragmentPagerAdapter(FragmentManager fragmentManager, Context context,
            List<Widget> widgets) {
        super(fragmentManager);
        mWidgets = widgets;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built each time the pager asks for a position; the base class saves
        // the state of a released page and restores it into the fragment built for that position.
        return ImageWidgetFragment.newInstance(mWidgets.get(position));
    }

    @Override
    public int getCount() {
        return mWidgets.size();
    }
}
