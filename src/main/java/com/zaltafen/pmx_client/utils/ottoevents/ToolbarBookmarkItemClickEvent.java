/*
 * Holds the page index of the clicked toolbar bookmark, set once at construction.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a bookmark of the toolbar is clicked; carries the index of its page.
 */
public class ToolbarBookmarkItemClickEvent {

    public final int mPageIndex;

    public ToolbarBookmarkItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
