package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in of the Amazon in-app purchasing entry point, for a user who has paid nothing. Each
 * request returns its request id and is answered to the registered observer on the main looper:
 * item data for every requested sku, purchases FAILED, purchase updates without receipts. Only a
 * test's grantPurchase makes a purchase succeed.
 */
public final class PurchasingManager {
    private static final String LOG_TAG = PurchasingManager.class.getSimpleName();
    private static final String USER_ID = "stand-in-user";

    private static final Set<String> mGrantedSkus = new HashSet<>();
    private static BasePurchasingObserver mObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        mObserver = observer;
        answer(new Runnable() {
            @Override
            public void run() {
                mObserver.onSdkAvailable(true);
            }
        });
    }

    /**
     * Only for tests: the next purchase of the sku succeeds with a receipt.
     */
    public static synchronized void grantPurchase(String sku) {
        mGrantedSkus.add(sku);
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                mObserver.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = newRequestId();
        final Map<String, Item> itemData = new HashMap<>();
        for (String sku : skus) {
            itemData.put(sku, new Item(sku, Item.ItemType.SUBSCRIPTION, "", sku, ""));
        }
        answer(new Runnable() {
            @Override
            public void run() {
                mObserver.onItemDataResponse(new ItemDataResponse(requestId,
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, itemData, new HashSet<String>()));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        final PurchaseResponse response;
        synchronized (PurchasingManager.class) {
            if (mGrantedSkus.remove(sku)) {
                Receipt receipt = new Receipt(sku, Item.ItemType.SUBSCRIPTION, UUID.randomUUID().toString());
                response = new PurchaseResponse(requestId, USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
            } else {
                response = new PurchaseResponse(requestId, USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null);
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                mObserver.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void answer(final Runnable response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mObserver == null) {
                    Log.w(LOG_TAG, "No observer registered, the answer is dropped");
                } else {
                    response.run();
                }
            }
        });
    }
}
