/*
 * Reuses the callable wrapped by DownloadEvent, so receivers get both the edition id and the id of
 * the widget whose file failed.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when the download of a widget file failed.
 */
public class WidgetDownloadFailedEvent extends DownloadEvent {

    public WidgetDownloadFailedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }

    public long getWidgetId() {
        return mDownloadCallable.getWidgetId();
    }
}
