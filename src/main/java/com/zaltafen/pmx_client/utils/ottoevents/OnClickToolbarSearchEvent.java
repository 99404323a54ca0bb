/*
 * Immutable pair of the clicked search button view and the current edition id, both set once and
 * read directly.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

/**
 * Posted when the toolbar button for the search is clicked; carries the button and the edition id.
 */
public class OnClickToolbarSearchEvent {

    public final View mView;
    public final long mEditionId;

    public OnClickToolbarSearchEvent(View view, long editionId) {
        mView = view;
        mEditionId = editionId;
    }
}
