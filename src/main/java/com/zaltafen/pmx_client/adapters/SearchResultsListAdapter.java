/*
 * Feeds a sticky-header list with search results from several editions. getView fills a recycled
 * row with the page number and a snippet that UiUtils builds around the phrase. getHeaderView
 * fills a header with the edition title, and getHeaderId groups rows by edition id, so the library
 * draws one header over each run of adjacent rows with equal ids. Rows of one edition must
 * therefore be adjacent in the list to share one header. setSearchResults replaces the whole list
 * and redraws.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * List adapter of the kiosk search results. Each result is a row with its page number and the text
 * around the found phrase; the results of one edition sit under a sticky header with the edition
 * title.
 */
public class SearchResultsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Characters shown on each side of the phrase's start.
     */
    private static final int SNIPPET_CHAR_COUNT = 60;

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Not copied; it must not be null, because getCount reads its size.
     */
    private List<SearchResult> mSearchResults;

    public SearchResultsListAdapter(StickyListHeadersListView listView, List<SearchResult> searchResults) {
        // The list view's context serves both for inflating rows and for loading strings.
        mContext = listView.getContext();
        mInflater = LayoutInflater.from(mContext);
        mSearchResults = searchResults;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow positions when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // A new row gets a RowHolder stored in its tag, and a recycled row reuses that holder, so
        // the views are found only once per row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_result_row, parent, false);
            holder = new RowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        SearchResult searchResult = getItem(position);
        // mPagePosition is shown as it is stored, without adding one.
        holder.mPage.setText(mContext.getString(R.string.page_number, searchResult.mPagePosition));
        // prepareTextViewForSearchResult sets no text when the phrase is not found again.
        holder.mText.setText(null);
        UiUtils.prepareTextViewForSearchResult(searchResult, holder.mText, SNIPPET_CHAR_COUNT);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Header views are reused without a holder, so the title view is looked up on every
            // bind.
            convertView = mInflater.inflate(R.layout.search_result_header, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.search_result_header_title);
        title.setText(getItem(position).mEditionTitle);
        UiUtils.setTextBold(title);
        return convertView;
    }

    /**
     * Results of one edition share a header.
     */
    @Override
    public long getHeaderId(int position) {
        // Example: results of editions 3, 3, 5 give header ids 3, 3, 5, so the first two rows
        // share one header and the third starts a new one.
        return getItem(position).mEditionId;
    }

    private static class RowHolder {
        final TextView mPage;
        final TextView mText;

        RowHolder(View view) {
            mPage = (TextView) view.findViewById(R.id.search_result_row_page);
            mText = (TextView) view.findViewById(R.id.search_result_row_text);
        }
    }
}
