/*
 * Exposes only the cancellation link; when the link is missing, the getter throws
 * LinkNotInJsonException naming the key instead of returning null.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * The HAL "_links" of a user's subscription.
 */
public class SubscriptionLinks {

    @SerializedName("cancellation")
    private JsonHalLink mCancellationLink;

    public String getCancellationUrl() throws LinkNotInJsonException {
        if (mCancellationLink == null) {
            throw new LinkNotInJsonException("cancellation");
        }
        return mCancellationLink.getUrl();
    }
}
