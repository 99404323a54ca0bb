/*
 * Gson target for the profile response: ProfileUpdater parses the body into it and passes the
 * object whole to PersistProfileCallable, so each list here arrives exactly as the json key named
 * in its annotation delivers it.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The kiosk's content as the server's profile request answers it. Not stored itself; its lists
 * are. A list stays null when its key is absent.
 */
public class Profile {

    @SerializedName("categories")
    public List<Category> mCategories;

    /**
     * The first page of covers of every category.
     */
    @SerializedName("covers")
    public List<Cover> mCovers;

    @SerializedName("subscription_types")
    public List<SubscriptionType> mSubscriptionTypes;

    @SerializedName("special_interests")
    public List<SpecialInterest> mSpecialInterests;
}
