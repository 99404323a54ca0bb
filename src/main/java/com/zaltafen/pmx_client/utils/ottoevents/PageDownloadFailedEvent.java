/*
 * Reuses the callable wrapped by DownloadEvent, so receivers get both the edition id and the id of
 * the page whose image failed.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when the download of a page image failed.
 */
public class PageDownloadFailedEvent extends DownloadEvent {

    public PageDownloadFailedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }

    public long getPageId() {
        return mDownloadCallable.getPageId();
    }
}
