/*
 * Carries the index of the page the reader now shows, fixed at construction.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the reader shows another page.
 */
public class PageSelectedEvent {

    public final int mPageIndex;

    public PageSelectedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
