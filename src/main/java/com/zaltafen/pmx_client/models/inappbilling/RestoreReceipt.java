/*
 * Wraps the receipt list so Gson writes it under "receipts"; the list is kept as passed, not
 * copied.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The body of a restore request: {"receipts": [<GoogleReceipt>, ...]}.
 */
public class RestoreReceipt {

    @SerializedName("receipts")
    public ArrayList<GoogleReceipt> mReceipts;

    public RestoreReceipt(ArrayList<GoogleReceipt> receipts) {
        mReceipts = receipts;
    }
}
