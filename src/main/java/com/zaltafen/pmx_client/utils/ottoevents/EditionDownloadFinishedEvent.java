/*
 * Carries only the id of the edition whose files are all downloaded.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when every file of an edition is downloaded.
 */
public class EditionDownloadFinishedEvent {

    public final long mEditionId;

    public EditionDownloadFinishedEvent(long editionId) {
        mEditionId = editionId;
    }
}
