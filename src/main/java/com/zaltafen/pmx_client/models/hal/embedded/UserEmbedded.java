/*
 * Holds one list per store, filled by Gson from the HAL embedded object; the setters let code
 * build or replace the lists without JSON. Each list may be null on its own, so check both before
 * iterating.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.user.AmazonSubscription;
import com.zaltafen.pmx_client.models.user.GoogleSubscription;

import java.util.List;

/**
 * The HAL "_embedded" object of a user: the subscriptions bought in either store. A list stays
 * null when its key is absent.
 */
public class UserEmbedded {

    @SerializedName("google_subscriptions")
    public List<GoogleSubscription> mGoogleSubscriptions;

    @SerializedName("amazon_subscriptions")
    public List<AmazonSubscription> mAmazonSubscriptions;

    public void setGoogleSubscriptions(List<GoogleSubscription> googleSubscriptions) {
        mGoogleSubscriptions = googleSubscriptions;
    }

    public void setAmazonSubscriptions(List<AmazonSubscription> amazonSubscriptions) {
        mAmazonSubscriptions = amazonSubscriptions;
    }
}
