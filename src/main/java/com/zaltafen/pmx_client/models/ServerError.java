/*
 * A Gson target for error bodies; the signing screens show only the message.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

/**
 * The body the server sends with a failed request, e.g. {"code":422,"message":"Invalid voucher"}.
 */
public class ServerError {

    @SerializedName("code")
    public int mCode;

    @SerializedName("message")
    public String mMessage;
}
