/*
 * Wraps the registration id so Gson writes it under the key "token"; toJSONString nests that
 * object in an outer one.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The push registration id of this device, as posted to the server's push token url.
 */
public class GCMRegistrationId {

    @SerializedName("token")
    public String mRegistrationId;

    public GCMRegistrationId(String registrationId) {
        mRegistrationId = registrationId;
    }

    /**
     * Gives {"push_token":{"token":"<registration id>"}}.
     */
    public String toJSONString() {
        return "{\"push_token\":" + new Gson().toJson(this) + "}";
    }
}
