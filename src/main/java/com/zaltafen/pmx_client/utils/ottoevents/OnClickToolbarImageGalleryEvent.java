/*
 * Immutable pair of the clicked image gallery button view and the current edition id, both set
 * once and read directly.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Posted when the toolbar button for the image gallery is clicked; carries the button and the edition id.
 */
public class OnClickToolbarImageGalleryEvent {

    public final View mView;
    public final long mEditionId;

    public OnClickToolbarImageGalleryEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
