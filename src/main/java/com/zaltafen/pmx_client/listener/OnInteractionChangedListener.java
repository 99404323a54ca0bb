/*
 * Zoom callback with a two-state mode.
 */
package com.zaltafen.pmx_client.listener;

/**
 * Told when the user zooms a reader page in or out.
 */
public interface OnInteractionChangedListener {

    enum ZoomMode {
        ZOOMED_OUT, ZOOMED_IN
    }

    void onZoomChanged(ZoomMode mode);
}
