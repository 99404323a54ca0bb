/*
 * A holder that Gson fills with a link's url; the setter allows a link to be built without JSON.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;

/**
 * One HAL link, {"href": "<url>"}.
 */
public class JsonHalLink {

    @SerializedName("href")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
