/*
 * Wraps the DownloadCallable that ran and reads its ids on demand, so each subclass only adds a
 * getter for its page or widget id.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Base of the events about a single downloaded file. Ids come from the download that ran.
 */
public class DownloadEvent {

    protected final DownloadCallable mDownloadCallable;

    public DownloadEvent(DownloadCallable downloadCallable) {
        mDownloadCallable = downloadCallable;
    }

    public long getEditionId() {
        return mDownloadCallable.getEditionId();
    }
}
