/*
 * Reuses the callable wrapped by DownloadEvent, so receivers get both the edition id and the id of
 * the widget whose file arrived.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when the file of a widget is downloaded.
 */
public class WidgetDownloadedEvent extends DownloadEvent {

    public WidgetDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }

    public long getWidgetId() {
        return mDownloadCallable.getWidgetId();
    }
}
