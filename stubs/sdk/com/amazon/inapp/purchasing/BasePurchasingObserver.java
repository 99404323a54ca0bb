package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in of the Amazon in-app purchasing observer base: PurchasingManager hands every answer to
 * the registered observer on the main looper. The callbacks do nothing unless overridden.
 */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
