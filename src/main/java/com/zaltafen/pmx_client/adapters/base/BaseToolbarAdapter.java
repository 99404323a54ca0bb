/*
 * Holds the items of a toolbar list behind Android's BaseAdapter. The list view reads count, items
 * and ids from one shared list, which setItems swaps and redraws. The adapter also keeps a
 * delete-mode flag that subclasses may read when they draw rows.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.widget.BaseAdapter;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

import java.util.List;

/**
 * Base of the lists shown in the reader's toolbar. Each list names its title, its toolbar icon
 * and its type, so the toolbar can show the title, select the icon and route item clicks.
 */
public abstract class BaseToolbarAdapter<T> extends BaseAdapter {
    /**
     * Must not be null, because getCount and getItem read it without a check.
     */
    protected List<T> mItems;
    private boolean mIsInDeleteMode;

    protected BaseToolbarAdapter(List<T> items) {
        mItems = items;
    }

    /**
     * Replaces the items and redraws the list.
     */
    public void setItems(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so the same id names a different item after setItems or any
        // reorder.
        return position;
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    public void setDeleteMode(boolean isInDeleteMode) {
        mIsInDeleteMode = isInDeleteMode;
    }

    /**
     * String resource id of the title shown above the list.
     */
    public abstract int getTitle();

    /**
     * View id of the toolbar icon that opens this list.
     */
    public abstract int getToolbarIconId();

    public abstract ToolbarAdapterType getAdapterType();
}
