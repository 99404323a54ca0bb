/*
 * Wraps the typed code as a request body: Gson writes mCode under "code", and toJsonString nests
 * that object under "voucher".
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A voucher code the user typed in, to be redeemed at the server.
 */
public class VoucherCode {

    @SerializedName("code")
    public String mCode;

    /**
     * Gives {"voucher":{"code":"<code>"}}.
     */
    public String toJsonString() {
        return "{\"voucher\":" + new Gson().toJson(this) + "}";
    }
}
