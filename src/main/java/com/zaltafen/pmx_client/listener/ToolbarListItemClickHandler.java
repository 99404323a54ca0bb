/*
 * Serves as both the click and the long-click listener of one toolbar list, and routes each event
 * by mAdapterType, which the owner updates through setAdapterType whenever the list shown changes.
 * Taps on page and sharing items fetch the adapter item at the tapped position and post an event
 * to the shared event bus, but only when the item has the expected type. Search, image and
 * bookmark taps go to the click listener. Long clicks are consumed only for search, image and
 * bookmark lists and go to the long-click listener. Every other type returns false, so the long
 * click stays unconsumed.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;

/**
 * Routes the item clicks and long clicks of the reader toolbar's list by the type of the list
 * shown. Pages and special interests post their events here; search results, images and bookmarks
 * go to the listeners.
 */
public class ToolbarListItemClickHandler implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Receives taps for the list types that have no bus event.
     */
    private final OnToolbarListItemClickListener mClickListener;
    private final OnToolbarListItemLongClickListener mLongClickListener;
    /**
     * Starts as PAGE, so taps before any setAdapterType call are treated as page taps.
     */
    private ToolbarAdapterType mAdapterType = ToolbarAdapterType.PAGE;

    public ToolbarListItemClickHandler(OnToolbarListItemClickListener clickListener,
            OnToolbarListItemLongClickListener longClickListener) {
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
    }

    /**
     * Must follow every change of the list shown; otherwise clicks are routed for the old type,
     * and page or sharing taps fail the type checks and post nothing.
     */
    public void setAdapterType(ToolbarAdapterType adapterType) {
        mAdapterType = adapterType;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mAdapterType) {

        case SEARCH:
            mClickListener.onClickSearchItem(parent, view, position, id);
            break;

        case IMAGE:
            mClickListener.onClickImageItem(parent, view, position, id);
            break;

        case BOOKMARK:
            mClickListener.onClickBookmarkItem(parent, view, position, id);
            break;

        case SHARING:
            // The item comes from the adapter at the tapped position; an item that is not a
            // SpecialInterest posts nothing.
            postSpecialInterestEvent(parent.getAdapter().getItem(position));
            break;

        case PAGE:
        // PAGE and any type not listed above end up in the page branch.
        default:
            postPageClickedEvent(parent.getAdapter().getItem(position));
            break;
        }
    }

    /**
     * The preview footer has no page as its item, so a tap on it posts nothing.
     */
    private void postPageClickedEvent(Object item) {
        if (item instanceof Page) {
            EventBusProvider.getInstance().post(new ToolbarPageClickedEvent(((Page) item).mIndex));
        }
    }

    /**
     * Same type guard as for pages: only SpecialInterest items post their url.
     */
    private void postSpecialInterestEvent(Object item) {
        if (item instanceof SpecialInterest) {
            EventBusProvider.getInstance().post(new SpecialInterestEvent(((SpecialInterest) item).mUrl));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mAdapterType) {

        case SEARCH:
            mLongClickListener.onLongClickSearchItem(parent, view, position, id);
            // Returning true tells the list that the long click was consumed.
            return true;

        case IMAGE:
            mLongClickListener.onLongClickImageItem(parent, view, position, id);
            return true;

        case BOOKMARK:
            mLongClickListener.onLongClickBookmarkItem(parent, view, position, id);
            return true;

        // PAGE and SHARING have no long-click action, so the event is left unconsumed.
        default:
            return false;
        }
    }

    /**
     * Implemented by the owner for search, image and bookmark taps; the arguments are passed on
     * unchanged from the list.
     */
    public interface OnToolbarListItemClickListener {

        void onClickSearchItem(AdapterView<?> parent, View view, int position, long id);

        void onClickImageItem(AdapterView<?> parent, View view, int position, long id);

        void onClickBookmarkItem(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnToolbarListItemLongClickListener {

        void onLongClickSearchItem(AdapterView<?> parent, View view, int position, long id);

        void onLongClickImageItem(AdapterView<?> parent, View view, int position, long id);

        void onLongClickBookmarkItem(AdapterView<?> parent, View view, int position, long id);
    }
}
