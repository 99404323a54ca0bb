/*
 * A plain Gson holder whose field names match the store's keys exactly. Changing a SerializedName
 * value would break parsing of the store's data, and the server would no longer receive the same
 * JSON.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Play purchase as the store reports it. The keys are the store's own purchase data
 * keys, so the store's JSON parses into this class and is sent on to the server unchanged.
 */
public class GoogleReceipt {

    @SerializedName("orderId")
    public String mOrderId;

    @SerializedName("packageName")
    public String mPackageName;

    @SerializedName("productId")
    public String mProductId;

    @SerializedName("purchaseTime")
    public long mPurchaseTime;

    @SerializedName("purchaseState")
    public int mPurchaseState;

    @SerializedName("developerPayload")
    public String mDeveloperPayload;

    @SerializedName("purchaseToken")
    public String mPurchaseToken;
}
