/*
 * Shows stored covers for a filter mode and a category id, reloading them from the database on
 * resume, on filter changes, after a deletion, and when the event bus reports updated covers or a
 * finished download. Each reload points the scroll listener at the current category and filter.
 * Download progress per edition is found in two background steps: first the database count of
 * downloadable files, then the count on disk, which together give a percentage for the adapter.
 * Mode and category are fields that the public setters change before reloading. Delete mode is a
 * flag pushed to the adapter once it exists.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.CoversGridAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.CoversGridOnScrollListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoversUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Kiosk grid of the stored covers of a filter: all, a category, downloaded or purchased. A tap
 * opens the reader; in delete mode a tap on a downloaded cover deletes the edition's files and
 * bookmarks. Scrolling to the end of the grid loads the next page of covers of the category.
 */
public class CoversFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Together with mCategoryId this picks the covers in refreshCoversData; both change only
     * through the constructor and the two public setters.
     */
    private FilterMode mFilterMode = FilterMode.ALL;
    private long mCategoryId;
    private boolean mIsInDeleteMode;

    private GridView mGridView;
    private CoversGridAdapter mAdapter;
    private CoversGridOnScrollListener mScrollListener;

    /**
     * The system recreates fragments through this empty constructor; such an instance shows all
     * covers.
     */
    public CoversFragment() {
    }

    public CoversFragment(FilterMode filterMode, long categoryId) {
        mFilterMode = filterMode;
        mCategoryId = categoryId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.covers_fragment, container, false);
        initGridView(view);
        return view;
    }

    private void initGridView(View view) {
        mGridView = (GridView) view.findViewById(R.id.covers_grid);
        mGridView.setEmptyView(view.findViewById(R.id.covers_empty_text));
        mGridView.setOnItemClickListener(this);

        View progressView = view.findViewById(R.id.covers_next_page_progress);
        // Runs in onCreateView, before the adapter exists. findCategory gives null for an id with
        // no stored category, and the listener then gets null.
        mScrollListener = new CoversGridOnScrollListener(progressView, findCategory(), mFilterMode);
        mGridView.setOnScrollListener(mScrollListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new CoversGridAdapter(mContext);
        // A delete mode set before the adapter existed is applied here.
        mAdapter.setDeleteMode(mIsInDeleteMode);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusProvider.getInstance().register(this);
        // onResume comes after onActivityCreated, so the adapter exists and the reload really
        // runs.
        refreshCoversData();
        // Page events are missed while paused, so progress is requested again for every edition
        // still downloading.
        for (Long editionId : DownloadManager.getInstance().getDownloadingEditionIds()) {
            requestDownloadProgress(editionId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    /**
     * Shows all covers for the category id 0, otherwise the covers of that category.
     */
    public void showCoversOfCategory(long categoryId) {
        mCategoryId = categoryId;
        // Any id other than CATEGORY_ID_ALL switches to category mode, even one with no stored
        // category.
        mFilterMode = categoryId == DatabaseHelper.CATEGORY_ID_ALL ? FilterMode.ALL : FilterMode.CATEGORIES;
        refreshCoversData();
        scrollToTop();
    }

    /**
     * For the filters regardless of a category: downloaded and purchased.
     */
    public void setCoversOfFilter(FilterMode filterMode) {
        // The category is reset so a later reload does not combine the new filter with an old
        // category.
        mCategoryId = DatabaseHelper.CATEGORY_ID_ALL;
        mFilterMode = filterMode;
        refreshCoversData();
        scrollToTop();
    }

    /**
     * Reloads the covers of the current filter. The scroll listener gets the stored category
     * again, because loading a page of covers changes its paging state.
     */
    public void refreshCoversData() {
        // The adapter is null only before onActivityCreated, and the scroll listener already
        // exists from onCreateView by then. Until the adapter exists, a reload does nothing.
        if (mAdapter != null) {
            mScrollListener.updateListener(findCategory(), mFilterMode);
            List<Cover> covers = DatabaseHelper.getCovers(mFilterMode, mCategoryId);
            mAdapter.setCovers(covers);
            // The kiosk blocks the screen only while it has no covers to show.
            if (!covers.isEmpty()) {
                ProgressDialogHelper.dismiss();
            }
        }
    }

    private Category findCategory() {
        try {
            return DatabaseHelper.getCategory(mCategoryId);
        } catch (CategoryNotFoundException e) {
            return null;
        }
    }

    private void scrollToTop() {
        // An empty grid has no row to select.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mGridView.setSelection(0);
        }
    }

    public void toggleDeleteMode() {
        setDeleteMode(!mIsInDeleteMode);
    }

    public void disableDeleteMode() {
        setDeleteMode(false);
    }

    private void setDeleteMode(boolean isInDeleteMode) {
        mIsInDeleteMode = isInDeleteMode;
        if (mAdapter != null) {
            mAdapter.setDeleteMode(isInDeleteMode);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cover cover = mAdapter.getItem(position);
        if (mIsInDeleteMode) {
            // Only an edition with files on disk is deleted; in delete mode, a tap on any other
            // cover does nothing.
            if (FileHelper.isExisting(FileHelper.getPathToEdition(cover.mEditionId))) {
                deleteEditionAsync(cover.mEditionId);
            }
        } else {
            ActivityLauncher.launchReaderActivity(mContext, cover);
        }
    }

    /**
     * Cancels the edition's download, then deletes its files and bookmarks.
     */
    private void deleteEditionAsync(final long editionId) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The download is cancelled before its folder is deleted, so it is not left
                // running for the removed edition.
                DownloadManager.getInstance().cancelEditionDownload(editionId);
                FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
                DatabaseHelper.deleteBookmarksOfEdition(editionId);
                return null;
            }
        }, new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                if (mAdapter != null) {
                    // Drops the cover's progress so it no longer shows a partial download.
                    mAdapter.removeDownloadProgress(editionId);
                }
                // The reload matters for the downloaded filter, where the deleted edition's cover
                // disappears.
                refreshCoversData();
            }
        }));
    }

    /**
     * Counts the edition's files in the database, then those on disk, and shows the share on
     * disk as the cover's progress.
     */
    private void requestDownloadProgress(final long editionId) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return DatabaseHelper.getEdition(editionId).getDownloadableFilesCount();
            }
        }, new AutomatikInvokerTaskListener<Integer>() {
            @Override
            public void onTaskFinished(Integer filesCount) {
                // A null or zero count stops here, which keeps requestFilesOnDisk from dividing by
                // zero.
                if (filesCount != null && filesCount > 0) {
                    requestFilesOnDisk(editionId, filesCount);
                }
            }
        }));
    }

    private void requestFilesOnDisk(final long editionId, final int filesCount) {
        FileHelper.getAmountOfFilesOnDiskOfEditionAsync(editionId, new AutomatikInvokerTaskListener<Integer>() {
            @Override
            public void onTaskFinished(Integer filesOnDisk) {
                if (filesOnDisk != null && mAdapter != null) {
                    // The multiplication comes first so integer division keeps the percent: 7 of
                    // 20 files gives 700 / 20 = 35, while 7 / 20 * 100 would give 0. More files on
                    // disk than counted, say 22 of 20, give 110, which is capped to 100.
                    mAdapter.setDownloadProgress(editionId, Math.min(100, filesOnDisk * 100 / filesCount));
                }
            }
        });
    }

    @Subscribe
    public void onCoversUpdated(CoversUpdatedEvent event) {
        refreshCoversData();
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        // Progress is recounted in full after every page, not incremented.
        requestDownloadProgress(event.getEditionId());
    }

    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
        if (mAdapter != null) {
            // The progress entry goes first, so the reload shows the cover as fully downloaded.
            mAdapter.removeDownloadProgress(event.mEditionId);
        }
        refreshCoversData();
    }

    @Subscribe
    public void onDisableDeleteMode(DisableDeleteModeEvent event) {
        disableDeleteMode();
    }
}
