/*
 * Request body for a search: Gson writes the phrase under "query", so new SearchPhrase("rain")
 * serialises to {"query":"rain"}.
 */
package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;

public class SearchPhrase
{
	@SerializedName("query")
	public String mPhrase;


	public SearchPhrase(String phrase)
	{
		mPhrase = phrase;
	}
}
