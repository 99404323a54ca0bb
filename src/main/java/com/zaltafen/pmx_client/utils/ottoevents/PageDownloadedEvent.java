/*
 * Reuses the callable wrapped by DownloadEvent, so receivers get both the edition id and the id of
 * the downloaded page.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when the image of a page is downloaded.
 */
public class PageDownloadedEvent extends DownloadEvent {

    public PageDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }

    public long getPageId() {
        return mDownloadCallable.getPageId();
    }
}
