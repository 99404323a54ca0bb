/*
 * Callback pair for a search: the result list when it finishes, and a separate signal when the
 * online search fails.
 */
package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.List;

/**
 * Receives the results of a search and learns when the online part of it failed.
 */
public interface SearchListener {

    void onSearchFinished(List<SearchResult> searchResults);

    void onOnlineSearchFailed();
}
