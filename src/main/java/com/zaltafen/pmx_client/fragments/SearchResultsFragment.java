/*
 * Runs a text search over all editions, shows the results in a list with sticky headers and opens
 * the chosen edition's article when a row is tapped. A phrase can arrive through the constructor
 * or the public handleSearch method, but the search runs only once the fragment is added and has a
 * non-empty phrase. onCreateView creates the list, and onActivityCreated then builds the adapter
 * and triggers the first search. Results come back through an inner listener, which fills the
 * adapter, scrolls to the top, forwards them to an optional outside listener and dismisses the
 * progress dialog.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.SearchResultsListAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = SearchResultsFragment.class.getSimpleName();

    private String mSearchPhrase;
    /**
     * Stays null until the first search finishes, and it is the same list handed to the adapter,
     * so a tapped row's position indexes it directly.
     */
    private List<SearchResult> mSearchResults;

    private StickyListHeadersListView mListView;
    private SearchResultsListAdapter mListAdapter;
    private SearchListener mSearchListener;

    public SearchResultsFragment() {
    }

    public SearchResultsFragment(String searchPhrase) {
        mSearchPhrase = searchPhrase;
    }

    public void setSearchListener(SearchListener searchListener) {
        mSearchListener = searchListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_results_fragment, container, false);
        if (view != null) {
            initViews(view);
        }
        return view;
    }

    protected void initViews(View view) {
        initListView(view);
    }

    private void initListView(View view) {
        mListView = (StickyListHeadersListView) view.findViewById(R.id.search_results_list);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListAdapter();
        handleSearch();
    }

    private void initListAdapter() {
        mListAdapter = new SearchResultsListAdapter(mListView, new ArrayList<SearchResult>());
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchResult searchResult = mSearchResults.get(position);
        // Opening comes first; if the edition's cover is missing, the error is only logged and the
        // analytics check below still runs.
        tryOpenEdition(searchResult);
        handleLogFlurryEvent(searchResult);
    }

    private void tryOpenEdition(SearchResult searchResult) {
        try {
            openEdition(searchResult);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::" + e, e);
        }
    }

    private void openEdition(SearchResult searchResult) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(searchResult.mEditionId);
        ActivityLauncher.launchArticleActivityBySearch(mContext, cover, searchResult);
    }

    private void handleLogFlurryEvent(SearchResult searchResult) {
        // The event is logged only when the edition is not yet on disk, since opening such a
        // result starts its download; an edition already stored produces no event.
        if (!FileHelper.isExisting(FileHelper.getPathToEdition(searchResult.mEditionId))) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("editionId", FlurryHelper.getEditionIdStringValue(searchResult.mEditionTitle, searchResult.mEditionId));
            FlurryHelper.logEvent("search_result_started_download", params);
        }
    }

    public void handleSearch(String searchPhrase) {
        // Storing the phrase before the check means a call made before the fragment is added is
        // not lost, because onActivityCreated later runs the search with it.
        mSearchPhrase = searchPhrase;
        handleSearch();
    }

    private void handleSearch() {
        if (isAbleToSearch()) doSearch();
    }

    private boolean isAbleToSearch() {
        // An empty or null phrase, or a fragment not yet added, starts no search and leaves the
        // current results untouched.
        return isAdded() && !TextUtils.isEmpty(mSearchPhrase);
    }

    private void doSearch() {
        // This progress dialog is dismissed in onSearchFinished.
        ProgressDialogHelper.show(mContext, false);
        new SearchHelper().searchInAllEditions(mSearchPhrase, createSearchListener());
        // The search is started even without a network; the toast only reports that no network is
        // available.
        showToastIfNoNetwork();
    }

    private SearchListener createSearchListener() {
        return new SearchListener() {
            @Override
            public void onSearchFinished(List<SearchResult> searchResults) {
                mSearchResults = searchResults;
                mListAdapter.setSearchResults(mSearchResults);
                mListView.invalidateViews();
                scrollToTop();
                invokeSearchFinished();
                ProgressDialogHelper.dismiss();
            }

            @Override
            public void onOnlineSearchFailed() {
                // This callback only shows a toast; the list and the outside listener are updated
                // from onSearchFinished.
                toastLong(R.string.toast_search_timeout);
            }
        };
    }

    private void scrollToTop() {
        // setSelection(0) is skipped for an empty result list, where there is no row to select.
        if (mListAdapter.getCount() > 0) {
            mListView.setSelection(0);
        }
    }

    private void invokeSearchFinished() {
        if (mSearchListener != null) {
            mSearchListener.onSearchFinished(mSearchResults);
        }
    }

    private void showToastIfNoNetwork() {
        if (!NetworkHelper.isNetworkAvailable()) {
            toastLong(R.string.toast_offline_search);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here is paired with unregistering in onPause, so the bus holds this fragment
        // only while it is resumed.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }
}
