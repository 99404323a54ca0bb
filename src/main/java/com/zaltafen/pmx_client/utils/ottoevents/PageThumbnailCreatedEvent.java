/*
 * Reuses the callable wrapped by DownloadEvent, so receivers get both the edition id and the id of
 * the page whose thumbnail exists.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when the thumbnail of a downloaded page is created.
 */
public class PageThumbnailCreatedEvent extends DownloadEvent {

    public PageThumbnailCreatedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }

    public long getPageId() {
        return mDownloadCallable.getPageId();
    }
}
