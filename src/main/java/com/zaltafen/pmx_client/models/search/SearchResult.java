/*
 * One search hit: four fields map to snake_case response keys, the rest keep their Java names and
 * are set by the constructor or the caller.
 */
package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SearchResult
{
	public long mEditionId;

	@SerializedName("page_id")
	public long mPageId;

	@SerializedName("page_position")
	public int mPagePosition;

	@SerializedName("widget_id")
	public long mTextWidgetId;

	@SerializedName("content")
	public String mArticleText;

	public String mSearchPhrase;
	public String mEditionTitle;
	public String mCoverImageUrl;
	public int mIndex;

	public Date mEditionPublishedAt;


	/**
	 * Index and edition id are fixed here; edition title, cover, phrase and date stay null until
	 * assigned.
	 */
	public SearchResult(int index, long editionId)
	{
		mIndex = index;
		mEditionId = editionId;
	}
}
