/*
 * Success hands back the ImageZoomView that holds the page; failure carries no detail.
 */
package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.views.ImageZoomView;

/**
 * Told by the page bitmap worker whether the bitmap of a page could be loaded.
 */
public interface OnPageLoadedListener {

    void onPageBitmapLoaded(ImageZoomView pageImage);

    void onPageLoadingFailed();
}
