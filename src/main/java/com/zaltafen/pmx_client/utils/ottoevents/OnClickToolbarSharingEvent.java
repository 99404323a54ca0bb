/*
 * Immutable pair of the clicked sharing button view and the current edition id, both set once and
 * read directly.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Posted when the toolbar button for sharing is clicked; carries the button and the edition id.
 */
public class OnClickToolbarSharingEvent {

    public final View mView;
    public final long mEditionId;

    public OnClickToolbarSharingEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
