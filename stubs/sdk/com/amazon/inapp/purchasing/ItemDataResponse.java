package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in of the Amazon in-app purchasing answer to an item data request: the items by sku and
 * the skus that are not available.
 */
public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
    }

    private final String requestId;
    private final ItemDataRequestStatus itemDataRequestStatus;
    private final Map<String, Item> itemData;
    private final Set<String> unavailableSkus;

    public ItemDataResponse(String requestId, ItemDataRequestStatus itemDataRequestStatus,
            Map<String, Item> itemData, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.itemDataRequestStatus = itemDataRequestStatus;
        this.itemData = itemData;
        this.unavailableSkus = unavailableSkus;
    }

    public String getRequestId() {
        return requestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return itemDataRequestStatus;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
