/*
 * Holds the page index of the clicked gallery image, set once at construction.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when an image of the toolbar gallery is clicked; carries the index of its page.
 */
public class ToolbarImageItemClickEvent {

    public final int mPageIndex;

    public ToolbarImageItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
