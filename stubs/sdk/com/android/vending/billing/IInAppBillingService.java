package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in of the Google Play in-app billing service (billing API 3) for a user who has paid nothing. It is
 * called in process through {@link #getInstance()} instead of being bound. It owns no items, lists every asked
 * product id as purchasable, and cancels every purchase: only a test's {@link #grantPurchase(String)} makes the
 * next purchase of a product succeed (it is not kept as owned). As there is no Play purchase screen, the buy
 * intent bundle holds that screen's answer: the result code and the data it returns to onActivityResult.
 */
public final class IInAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** Stand-in keys of the buy intent bundle: the purchase screen's result code and result data. */
    public static final String BUY_RESULT_CODE = "BUY_RESULT_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";

    private static final IInAppBillingService INSTANCE = new IInAppBillingService();

    private final Set<String> mGrantedProductIds = new HashSet<>();

    private IInAppBillingService() {
    }

    public static IInAppBillingService getInstance() {
        return INSTANCE;
    }

    /**
     * Only for tests: the next purchase of the product succeeds.
     */
    public static void grantPurchase(String productId) {
        synchronized (INSTANCE) {
            INSTANCE.mGrantedProductIds.add(productId);
        }
    }

    /**
     * Answers DETAILS_LIST with one details JSON for every id in the ITEM_ID_LIST of skusBundle.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
            JsonObject itemDetails = new JsonObject();
            itemDetails.addProperty("productId", productId);
            itemDetails.addProperty("type", type);
            itemDetails.addProperty("price", "");
            itemDetails.addProperty("title", productId);
            itemDetails.addProperty("description", "");
            details.add(itemDetails.toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(DETAILS_LIST, details);
        return bundle;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException {
        Intent resultData = new Intent();
        int resultCode;
        if (mGrantedProductIds.remove(sku)) {
            JsonObject purchase = new JsonObject();
            purchase.addProperty("orderId", "GPA." + UUID.randomUUID());
            purchase.addProperty("packageName", packageName);
            purchase.addProperty("productId", sku);
            purchase.addProperty("purchaseTime", System.currentTimeMillis());
            purchase.addProperty("purchaseState", 0);
            purchase.addProperty("developerPayload", developerPayload);
            purchase.addProperty("purchaseToken", UUID.randomUUID().toString());
            resultData.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            resultData.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
            resultData.putExtra(INAPP_DATA_SIGNATURE, "");
            resultCode = Activity.RESULT_OK;
        } else {
            resultData.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            resultCode = Activity.RESULT_CANCELED;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putInt(BUY_RESULT_CODE, resultCode);
        bundle.putParcelable(BUY_INTENT, resultData);
        return bundle;
    }

    /**
     * Answers the owned purchases of the type: none.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return bundle;
    }
}
