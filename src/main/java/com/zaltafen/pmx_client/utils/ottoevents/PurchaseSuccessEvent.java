/*
 * Immutable message pairing the purchase type with the receipt as a raw JSON string, passed on
 * unparsed for receivers to handle.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.enums.PurchaseType;

/**
 * Posted after a purchase succeeded; carries what was bought and the store receipt as JSON.
 */
public class PurchaseSuccessEvent {

    public final PurchaseType mType;
    public final String mReceiptJson;

    public PurchaseSuccessEvent(PurchaseType type, String receiptJson) {
        mType = type;
        mReceiptJson = receiptJson;
    }
}
