package com.amazon.inapp.purchasing;

/**
 * Stand-in of an Amazon in-app purchase receipt. Fields carry plain names, as they are written to
 * JSON with Gson.
 */
public class Receipt {
    private final String sku;
    private final Item.ItemType itemType;
    private final String purchaseToken;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }
}
