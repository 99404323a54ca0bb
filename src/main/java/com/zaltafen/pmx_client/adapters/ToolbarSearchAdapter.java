/*
 * Binds search results within the open edition to toolbar rows. getView reuses rows through a
 * ViewHolder, shows each result's stored page position and has UiUtils build the snippet around
 * the phrase. The adapter starts with a list of its own, never null, and results are added through
 * the base adapter. getItemId is left to BaseToolbarAdapter.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;

/**
 * Lists the search results within the open edition: the page number and the text around the
 * found phrase with the phrase in bold. It starts empty.
 */
public class ToolbarSearchAdapter extends BaseToolbarAdapter<SearchResult> {

    /**
     * Characters shown on each side of the phrase's start.
     */
    private static final int SNIPPET_CHAR_COUNT = 40;

    public ToolbarSearchAdapter() {
        // Each adapter gets a new list of its own, so no other adapter shares its results.
        super(new ArrayList<SearchResult>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        // A new row gets a holder stored in its tag, and a recycled row reuses it, so views are
        // found only once per row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.toolbar_search_row, parent, false);
            holder = new ViewHolder();
            holder.mNumber = (TextView) convertView.findViewById(R.id.toolbar_search_row_page_number);
            holder.mText = (TextView) convertView.findViewById(R.id.toolbar_search_row_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchResult searchResult = getItem(position);
        // mPagePosition is shown without adding one, unlike the page index that ToolbarPageAdapter
        // shows.
        holder.mNumber.setText(context.getString(R.string.page_number, searchResult.mPagePosition));
        // prepareTextViewForSearchResult sets no text when the phrase is not found again.
        holder.mText.setText(null);
        UiUtils.prepareTextViewForSearchResult(searchResult, holder.mText, SNIPPET_CHAR_COUNT);

        return convertView;
    }

    @Override
    public int getTitle() {
        return R.string.reader_toolbar_title_search;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_search;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SEARCH;
    }

    private static class ViewHolder {
        TextView mNumber;
        TextView mText;
    }
}
