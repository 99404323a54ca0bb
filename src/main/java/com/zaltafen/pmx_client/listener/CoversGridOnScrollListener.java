/*
 * Loads the next page of covers into a grid when the user stops scrolling at its end, and reacts
 * to the outcome of that load. onScrollStateChanged checks the idle state, the filter mode and the
 * grid position against the current category's paging. If the network is available, it then shows
 * the progress view and starts a NextCoversUpdater with this object as its listener. The
 * UpdateListener callbacks post a CoversUpdatedEvent on success or toast an error, and each
 * callback except onJsonParsed hides the progress view. The category and filter mode live in
 * fields that updateListener and setFilterMode replace when the grid's content changes.
 */
package com.zaltafen.pmx_client.listener;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.NextCoversUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.CoversUpdatedEvent;

public class CoversGridOnScrollListener implements AbsListView.OnScrollListener, UpdateListener<CoversContainer> {


    /**
     * Offset subtracted from the item count to get the trigger position; with 1, a load fires only
     * once the very last cover is visible.
     */
    private static final int COVERS_BEFORE_LAST_VISIBLE = 1;
    private static final String LOG_TAG = CoversGridOnScrollListener.class.getSimpleName();

    private View mProgressView;
    private Context mContext;

    private Category mCurrentCategory;
    private FilterMode mFilterMode;

    public CoversGridOnScrollListener(View progress, Category currentCategory, FilterMode filterMode) {
        mContext = progress.getContext();
        mProgressView = progress;

        mCurrentCategory = currentCategory;
        mFilterMode = filterMode;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (shouldLoadCovers(view, scrollState)) {
            tryRequestNextCoversIfNetwork();
        }
    }

    private boolean shouldLoadCovers(AbsListView view, int scrollState) {
        return scrollState == SCROLL_STATE_IDLE && isValidFilterMode() && isAtEndOfGrid(view);
    }

    /**
     * Loading more covers is limited to the ALL and CATEGORIES modes; any other filter mode never
     * pages.
     */
    private boolean isValidFilterMode() {
        return mFilterMode == FilterMode.ALL
                || mFilterMode == FilterMode.CATEGORIES;
    }

    /*
     * True when the last cover is visible and the category has further pages to load
     */
    private boolean isAtEndOfGrid(AbsListView view) {
        // Example: with 20 items the threshold is 19, so the last visible position must reach 19;
        // with mCurrentPageNumber 3 and mTotalPages 3 no further request is made. A null category
        // also blocks loading.
        long coversCountMinusOne = view.getCount() - COVERS_BEFORE_LAST_VISIBLE;
        return mCurrentCategory != null
                && view.getLastVisiblePosition() >= coversCountMinusOne
                && mCurrentCategory.mCurrentPageNumber < mCurrentCategory.mTotalPages;
    }


    private void tryRequestNextCoversIfNetwork() {
        if (NetworkHelper.isNetworkAvailable()) {
            // The progress view is shown before the request so that a failed start in
            // tryRequestNextCovers can hide it again.
            showProgressBar();
            tryRequestNextCovers();
        }
    }

    private void showProgressBar() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    private void tryRequestNextCovers() {
        try {
            requestNextCoversIfPossible();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRequestNextCovers ::" + e.getMessage());
            dismissProgressBar();
        }
    }

    private void requestNextCoversIfPossible() throws CategoryNotFoundException, LinkNotInJsonException {
        new NextCoversUpdater(mCurrentCategory, this).requestUpdate();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onJsonParsed(CoversContainer coversContainer) {

    }

    @Override
    public void onDatabaseUpdated(CoversContainer coversContainer) {
        // Subscribers on the shared event bus learn that new covers are stored; the progress view
        // is hidden afterwards.
        EventBusProvider.getInstance().post(new CoversUpdatedEvent());
        dismissProgressBar();
    }

    private void dismissProgressBar() {
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onDatabaseUpdateFailed() {
        Toaster.toastShort(R.string.toast_error_new_cover_persisting_failed);
        dismissProgressBar();
    }

    @Override
    public void onResponseFailed(String errorMessage) {
        // The error text from the response is inserted into the formatted string resource.
        Toaster.toastShort(mContext.getString(R.string.toast_error_fetching_new_covers, errorMessage));
        dismissProgressBar();
    }

    @Override
    public void onNothingDidChange() {
        dismissProgressBar();
    }


    /**
     * Call this whenever the shown category or filter changes, since the end-of-grid check reads
     * both fields on each idle scroll.
     */
    public void updateListener(Category currentCategory, FilterMode filterMode) {
        mCurrentCategory = currentCategory;
        mFilterMode = filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        mFilterMode = filterMode;
    }
}
