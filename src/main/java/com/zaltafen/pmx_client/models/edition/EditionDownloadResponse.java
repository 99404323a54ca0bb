/*
 * A holder that Gson fills, with one read-only field; the getter gives null when the key is
 * absent.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a cover's edition request url: {"edition_json_url":"..."}, where the edition's
 * JSON can be fetched.
 */
public class EditionDownloadResponse {

    @SerializedName("edition_json_url")
    private String mEditionJsonUrl;

    public String getEditionJsonUrl() {
        return mEditionJsonUrl;
    }
}
