/*
 * Lists every stored bookmark in a grid, reloading the bookmarks and the cover of each bookmarked
 * edition from the database on every resume. A tap either deletes the bookmark from the database
 * and the adapter and announces it on the event bus, or launches the reader at the bookmark's page
 * with its edition's cover. Delete mode lives in a flag that is pushed to the adapter once one
 * exists. A DisableDeleteModeEvent posted while the fragment is resumed turns it off.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.BookmarksGridAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kiosk grid of the bookmarks of all editions. A tap opens the reader at the bookmarked page; in
 * delete mode a tap deletes the bookmark.
 */
public class BookmarksFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();

    /**
     * Can be set before the adapter exists; onActivityCreated copies it into the new adapter.
     */
    private boolean mIsInDeleteMode;

    private GridView mGridView;
    private BookmarksGridAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.bookmarks_grid);
        mGridView.setEmptyView(view.findViewById(R.id.bookmarks_empty_text));
        mGridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new BookmarksGridAdapter(mContext);
        mAdapter.setDeleteMode(mIsInDeleteMode);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment listens only between onResume and onPause, so events posted while paused
        // are missed; the reload on resume catches up on bookmark changes.
        EventBusProvider.getInstance().register(this);
        refreshBookmarks();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    private void refreshBookmarks() {
        List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();
        // The covers are keyed by edition id, so the adapter can look up the cover for each
        // bookmark.
        mAdapter.setBookmarks(bookmarks, findCovers(bookmarks));
    }

    private Map<Long, Cover> findCovers(List<Bookmark> bookmarks) {
        Map<Long, Cover> covers = new HashMap<Long, Cover>();
        for (Bookmark bookmark : bookmarks) {
            long editionId = bookmark.getEditionId();
            // Each edition is queried once: five bookmarks in two editions cause two cover
            // queries. A missing cover leaves no entry, and such bookmarks cannot be opened.
            if (!covers.containsKey(editionId)) {
                try {
                    covers.put(editionId, DatabaseHelper.getCover(editionId));
                } catch (CoverNotFoundException e) {
                    Log.e(LOG_TAG, ":: findCovers :: no cover of edition " + editionId);
                }
            }
        }
        return covers;
    }

    public void toggleDeleteMode() {
        setDeleteMode(!mIsInDeleteMode);
    }

    public void disableDeleteMode() {
        setDeleteMode(false);
    }

    private void setDeleteMode(boolean isInDeleteMode) {
        mIsInDeleteMode = isInDeleteMode;
        // Before onActivityCreated there is no adapter; the flag alone keeps the mode until then.
        if (mAdapter != null) {
            mAdapter.setDeleteMode(isInDeleteMode);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (mIsInDeleteMode) {
                deleteBookmark(mAdapter.getItem(position));
            } else {
                openBookmark(position);
            }
        } catch (Exception e) {
            // A failing database call or launch is only logged; the tap then has no further
            // effect.
            Log.e(LOG_TAG, ":: onItemClick ::" + e, e);
        }
    }

    private void deleteBookmark(Bookmark bookmark) throws Exception {
        // The database goes first, so if deleting throws, the grid still shows the bookmark.
        DatabaseHelper.deleteBookmark(bookmark);
        mAdapter.removeBookmark(bookmark);
        // The event carries no id, so subscribers learn only that some bookmark is gone.
        EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
    }

    /**
     * A bookmark whose cover is no longer stored cannot be opened.
     */
    private void openBookmark(int position) throws Exception {
        Cover cover = mAdapter.getCover(position);
        if (cover != null) {
            ActivityLauncher.launchReaderActivity(mContext, cover, mAdapter.getItem(position).getPageIndex());
        }
    }

    @Subscribe
    public void onDisableDeleteMode(DisableDeleteModeEvent event) {
        disableDeleteMode();
    }
}
