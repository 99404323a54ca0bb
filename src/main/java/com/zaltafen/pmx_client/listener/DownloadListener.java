/*
 * Callback that hands back the widget whose download has ended.
 */
package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Told on the main thread when a separately requested widget download has ended.
 */
public interface DownloadListener {

    void onWidgetDownloaded(Widget widget);
}
