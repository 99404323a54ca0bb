/*
 * Immutable message carrying the clicked SearchResult object as it is, set once at construction
 * and read directly.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

/**
 * Posted when a search result of the toolbar is clicked.
 */
public class ToolbarSearchResultClickedEvent {

    public final SearchResult mSearchResult;

    public ToolbarSearchResultClickedEvent(SearchResult searchResult) {
        mSearchResult = searchResult;
    }
}
