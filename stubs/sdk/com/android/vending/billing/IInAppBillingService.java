package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in of the Google Play in-app billing service (billing API 3) for a user who has paid nothing. It is
 * called in process through {@link #getInstance(Context)} instead of being bound. It lists every asked product id
 * as purchasable; its buy intent opens the stand-in purchase screen {@link PurchaseActivity}, whose answer is
 * "cancelled" unless a test's {@link #grantPurchase(String)} made the next purchase of the product succeed. A
 * purchase made so stays owned, and getPurchases answers it.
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

    public static final String BUY_INTENT = "BUY_INTENT";
    private static final String ITEM_ID = "ITEM_ID";
    private static final String ITEM_TYPE = "ITEM_TYPE";
    private static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    private static final IInAppBillingService INSTANCE = new IInAppBillingService();

    private final Set<String> mGrantedProductIds = new HashSet<>();
    /** The purchase data of the owned purchases by item type. */
    private final Map<String, ArrayList<String>> mOwnedPurchases = new HashMap<>();
    private Context mContext;

    private IInAppBillingService() {
    }

    public static IInAppBillingService getInstance(Context context) {
        synchronized (INSTANCE) {
            INSTANCE.mContext = context.getApplicationContext();
        }
        return INSTANCE;
    }

    /**
     * Only for tests: the Play account of a new device, owning nothing and granted nothing.
     */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.mGrantedProductIds.clear();
            INSTANCE.mOwnedPurchases.clear();
        }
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

    /** Answers BUY_INTENT: a PendingIntent that opens the purchase screen for the product. */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException {
        Intent screen = new Intent(mContext, PurchaseActivity.class).putExtra(ITEM_ID, sku)
                .putExtra(ITEM_TYPE, type).putExtra(DEVELOPER_PAYLOAD, developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * The purchase screen's answer to the screen intent of getBuyIntent: the purchase, now owned, when a test
     * granted the product; else cancelled by the user.
     */
    synchronized Intent buy(Intent screen) {
        String sku = screen.getStringExtra(ITEM_ID);
        Intent answer = new Intent();
        if (!mGrantedProductIds.remove(sku)) {
            return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        JsonObject purchase = new JsonObject();
        purchase.addProperty("orderId", "GPA." + UUID.randomUUID());
        purchase.addProperty("packageName", mContext.getPackageName());
        purchase.addProperty("productId", sku);
        purchase.addProperty("purchaseTime", System.currentTimeMillis());
        purchase.addProperty("purchaseState", 0);
        purchase.addProperty("developerPayload", screen.getStringExtra(DEVELOPER_PAYLOAD));
        purchase.addProperty("purchaseToken", UUID.randomUUID().toString());
        String type = screen.getStringExtra(ITEM_TYPE);
        if (!mOwnedPurchases.containsKey(type)) {
            mOwnedPurchases.put(type, new ArrayList<String>());
        }
        mOwnedPurchases.get(type).add(purchase.toString());
        return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                .putExtra(INAPP_PURCHASE_DATA, purchase.toString()).putExtra(INAPP_DATA_SIGNATURE, "");
    }

    /**
     * Answers the owned purchases of the type.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException {
        ArrayList<String> purchases = mOwnedPurchases.containsKey(type)
                ? new ArrayList<String>(mOwnedPurchases.get(type)) : new ArrayList<String>();
        ArrayList<String> productIds = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String purchase : purchases) {
            productIds.add(JsonParser.parseString(purchase).getAsJsonObject().get("productId").getAsString());
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, productIds);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchases);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }
}
