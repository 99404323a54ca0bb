/*
 * Searches article texts for a phrase in two ways. Locally, it scans the stored text widgets of
 * one edition. Across all editions, it posts the phrase to the server and then, on a background
 * task, merges the server's results with local scans of each stored edition the server returned
 * nothing for. A failed request or an unparsable answer becomes an empty online list, so the merge
 * always runs and the listener always gets onSearchFinished, after onOnlineSearchFailed when the
 * server part failed. Local results carry their cover's title and image, or only the edition's
 * name when no cover is stored.
 */
package com.zaltafen.pmx_client.database;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Searches the article texts of the stored editions, and the server for the editions not stored.
 */
public class SearchHelper {

    private static final String LOG_TAG = SearchHelper.class.getSimpleName();

    /**
     * One result per stored article of the edition that holds the phrase, ignoring case, in page
     * order. Never throws; a failing search gives the results found so far.
     */
    public List<SearchResult> getSearchResultsOfEdition(long editionId, String phrase) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        try {
            Cover cover = getCoverOrNull(editionId);
            // Both sides are lowercased with the same default locale, so "Foo" matches "foo"; a
            // null phrase throws here and the catch returns the empty list.
            String lowerCasePhrase = phrase.toLowerCase(Locale.getDefault());

            for (Widget widget : DatabaseHelper.getTextWidgetsOfEdition(editionId)) {
                // Widgets without content are skipped instead of failing the whole scan.
                if (widget.mContent != null && widget.mContent.toLowerCase(Locale.getDefault()).contains(lowerCasePhrase)) {
                    // The index counts matches only: if the second and fifth widgets match, they
                    // get 0 and 1. The phrase is stored as typed, not lowercased.
                    results.add(createSearchResult(results.size(), editionId, cover, widget, phrase));
                }
            }
        } catch (Exception e) {
            // Any failure, also one in createSearchResult or getTextWidgetsOfEdition, ends the
            // scan; matches added before it are still returned.
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + e, e);
        }
        return results;
    }

    /**
     * Only a missing cover becomes null; other exceptions reach the caller's catch.
     */
    private Cover getCoverOrNull(long editionId) {
        try {
            return DatabaseHelper.getCover(editionId);
        } catch (CoverNotFoundException e) {
            return null;
        }
    }

    private SearchResult createSearchResult(int index, long editionId, Cover cover, Widget widget, String phrase)
            throws Exception {
        SearchResult result = new SearchResult(index, editionId);
        result.mPageId = widget.getPage().mId;
        // The stored index is shifted by one, so a page index of 0 is shown as position 1.
        result.mPagePosition = widget.getPageIndex() + 1;
        result.mTextWidgetId = widget.mId;
        result.mArticleText = widget.mContent;
        result.mSearchPhrase = phrase;
        if (cover != null) {
            result.mEditionTitle = cover.mTitle;
            result.mCoverImageUrl = cover.mImageUrl;
            result.mEditionPublishedAt = cover.mPublishedAt;
        } else {
            // Without a cover only the title is filled, from the edition's name; the image url and
            // publish date keep their defaults. A failing getEdition here ends the caller's scan.
            result.mEditionTitle = DatabaseHelper.getEdition(editionId).mName;
        }
        return result;
    }

    /**
     * Asks the server, then adds the results of the stored editions that the server's results do
     * not hold. When the server fails, the listener learns it and still gets the local
     * results. The listener is called on the main thread.
     */
    public void searchInAllEditions(final String phrase, final SearchListener listener) {
        ServerHelper.sendRequest("POST", ServerUrlHolder.getBaseServerUrl() + "api/search",
                GsonHelper.parseSearchPhraseToJson(phrase), new RequestListener<BufferedReader>() {

                    @Override
                    public void onResponse(BufferedReader response, int statusCode) {
                        List<SearchResult> onlineResults = parseSearchResults(response);
                        // Success is decided only by whether the body parses; the status code is
                        // not consulted.
                        if (onlineResults == null) {
                            listener.onOnlineSearchFailed();
                            onlineResults = new ArrayList<SearchResult>();
                        }
                        // The merge reads the database for every edition, so it is handed to a
                        // background task.
                        mergeWithLocalResultsAsync(onlineResults, phrase, listener);
                    }

                    @Override
                    public void onResponseFailed(Exception exception) {
                        Log.e(LOG_TAG, ":: searchInAllEditions ::" + exception);
                        listener.onOnlineSearchFailed();
                        mergeWithLocalResultsAsync(new ArrayList<SearchResult>(), phrase, listener);
                    }
                });
    }

    /**
     * Null when the response is no JSON array of results.
     */
    private List<SearchResult> parseSearchResults(BufferedReader response) {
        try {
            // The anonymous TypeToken subclass keeps the element type, so Gson builds SearchResult
            // objects rather than generic maps.
            return new Gson().fromJson(response, new TypeToken<List<SearchResult>>() {
            }.getType());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: parseSearchResults ::" + e, e);
            return null;
        }
    }

    private void mergeWithLocalResultsAsync(final List<SearchResult> onlineResults, final String phrase,
            final SearchListener listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SearchResult>>(new Callable<List<SearchResult>>() {
            @Override
            public List<SearchResult> call() throws Exception {
                return mergeWithLocalResults(onlineResults, phrase);
            }
        }, new AutomatikInvokerTaskListener<List<SearchResult>>() {
            @Override
            public void onTaskFinished(List<SearchResult> results) {
                // A null task result is replaced by an empty list, so the listener never receives
                // null.
                listener.onSearchFinished(results != null ? results : new ArrayList<SearchResult>());
            }
        }));
    }

    /**
     * Results stay grouped by edition in the server's order; the editions found only locally
     * follow.
     */
    private List<SearchResult> mergeWithLocalResults(List<SearchResult> onlineResults, String phrase) {
        // Insertion order decides the group order: online results for editions 7, 3, 7 as a, b, c
        // give groups 7:[a, c] and 3:[b], so the output is a, c, b.
        Map<Long, List<SearchResult>> resultsByEdition = new LinkedHashMap<Long, List<SearchResult>>();
        for (SearchResult onlineResult : onlineResults) {
            // Online results get the phrase here so they carry it like the local ones.
            onlineResult.mSearchPhrase = phrase;
            if (!resultsByEdition.containsKey(onlineResult.mEditionId)) {
                resultsByEdition.put(onlineResult.mEditionId, new ArrayList<SearchResult>());
            }
            resultsByEdition.get(onlineResult.mEditionId).add(onlineResult);
        }

        for (Edition edition : DatabaseHelper.getEditions()) {
            // An edition with at least one online result is not scanned locally, so none of its
            // local matches are added. An edition without local matches adds an empty list and
            // contributes nothing.
            if (!resultsByEdition.containsKey(edition.mId)) {
                resultsByEdition.put(edition.mId, getSearchResultsOfEdition(edition.mId, phrase));
            }
        }

        List<SearchResult> results = new ArrayList<SearchResult>();
        for (List<SearchResult> resultsOfEdition : resultsByEdition.values()) {
            results.addAll(resultsOfEdition);
        }
        return results;
    }
}
