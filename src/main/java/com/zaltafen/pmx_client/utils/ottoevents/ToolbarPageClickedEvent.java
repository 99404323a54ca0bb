/*
 * Holds the index of the clicked toolbar page, set once at construction.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a page of the toolbar is clicked; carries its index.
 */
public class ToolbarPageClickedEvent {

    public final int mPageIndex;

    public ToolbarPageClickedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
