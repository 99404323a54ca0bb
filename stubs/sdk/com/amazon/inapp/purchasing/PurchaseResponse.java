package com.amazon.inapp.purchasing;

/**
 * Stand-in of the Amazon in-app purchasing answer to a purchase request; the receipt is null
 * unless the purchase succeeded. Fields carry plain names, as the app writes this to JSON with Gson.
 */
public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseRequestStatus purchaseRequestStatus;
    private final Receipt receipt;

    public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus purchaseRequestStatus,
            Receipt receipt) {
        this.requestId = requestId;
        this.userId = userId;
        this.purchaseRequestStatus = purchaseRequestStatus;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return purchaseRequestStatus;
    }
}
