/*
 * Holds one parsed page of a category's covers; NextCoversUpdater builds it with GsonHelper and
 * hands the whole object to PersistCoversContainerCallable.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a category's covers, as the category's next page url answers:
 * {"category": <Category with the new paging state>, "covers": [<Cover>, ...]}.
 */
public class CoversContainer {

    @SerializedName("category")
    public Category mCategory;

    @SerializedName("covers")
    public List<Cover> mCovers;
}
