package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Stand-in of the Amazon in-app purchasing answer to a purchase updates request: the owned
 * receipts, the revoked skus and the offset to ask from next time.
 */
public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseUpdatesRequestStatus purchaseUpdatesRequestStatus;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final Offset offset;
    private final boolean isMore;

    public PurchaseUpdatesResponse(String requestId, String userId,
            PurchaseUpdatesRequestStatus purchaseUpdatesRequestStatus, Set<Receipt> receipts,
            Set<String> revokedSkus, Offset offset, boolean isMore) {
        this.requestId = requestId;
        this.userId = userId;
        this.purchaseUpdatesRequestStatus = purchaseUpdatesRequestStatus;
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.offset = offset;
        this.isMore = isMore;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return purchaseUpdatesRequestStatus;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return isMore;
    }
}
