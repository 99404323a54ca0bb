/*
 * Routes purchases of covers and subscriptions to the store the branding selects. On Google Play
 * it asks the billing service for a buy intent, and the result comes back through
 * handleGooglePurchaseIntent. On Amazon it starts a purchase request and remembers its type by
 * request id until handleAmazonPurchaseResponse receives the answer. Both paths meet in
 * sendPurchase, which posts the receipt to a store- and type-specific server url and announces
 * success or failure on the event bus. The single shared instance is created lazily; on Amazon its
 * constructor registers the observer and requests the subscription item data whose answers fill
 * the set of available skus.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Buys covers and subscriptions in the branding's store (Google Play, or Amazon through AmazonPurchaseObserver),
 * tells which subscriptions the store offers, and hands every successful purchase's receipt to the server before
 * posting PurchaseSuccessEvent; a failed purchase posts PurchaseFailedEvent.
 */
public class InAppBillingHelper {

    private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();

    /**
     * Passed as the API version to every billing service call made here.
     */
    private static final int BILLING_API_VERSION = 3;
    /**
     * These request codes tell handleGooglePurchaseIntent which kind of product the returned
     * purchase screen was for; any other request code is ignored there.
     */
    private static final int REQUEST_CODE_PURCHASE_COVER = 10001;
    private static final int REQUEST_CODE_PURCHASE_SUBSCRIPTION = 10002;

    /**
     * Created lazily by getInstance and cleared by unbindServices, both under the class lock.
     */
    private static InAppBillingHelper mInstance;

    private final Context mContext;
    /**
     * Set only for non-Amazon branding; the Google paths below use it without a null check, so
     * they need the branding to be a non-Amazon one.
     */
    private IInAppBillingService mBillingService;
    /**
     * Wrapped in a synchronized set so additions and removals from item data answers and the
     * contains checks in getValidSubscriptionIds do not interleave.
     */
    private final Set<String> mAvailableAmazonSubscriptionIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Maps the id returned by initiatePurchaseRequest to what was bought, so the answer can pick
     * its server url; each entry is removed when its answer is handled.
     */
    private final Map<String, PurchaseType> mAmazonPurchaseTypesByRequestId = new HashMap<>();

    private InAppBillingHelper() {
        // The application context is used, so the long-lived singleton holds on to no activity.
        mContext = PMXApplication.getInstance();
        if (Branding.isAmazonAppStore()) {
            // The observer is registered before the item data request is started on the next line,
            // so that request's answer has a receiver.
            PurchasingManager.registerObserver(new AmazonPurchaseObserver(mContext));
            requestAmazonItemData(DatabaseHelper.getSubscriptionTypes());
        } else {
            mBillingService = IInAppBillingService.getInstance(mContext);
        }
    }

    /**
     * Takes the same class lock as unbindServices, so two threads never build two helpers and a
     * cleared instance is replaced exactly once.
     */
    public static synchronized InAppBillingHelper getInstance() {
        if (mInstance == null) {
            mInstance = new InAppBillingHelper();
        }
        return mInstance;
    }

    /**
     * Without a network only a toast is shown and no failure event is posted; otherwise the
     * cover's product id for the branding's store is bought as a one-time item.
     */
    public void purchaseCoverIfNetwork(Cover cover, Activity activity) {
        if (!NetworkHelper.isNetworkAvailable()) {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        } else if (Branding.isAmazonAppStore()) {
            purchaseAmazonProduct(cover.mAmazonProductId, PurchaseType.COVER);
        } else {
            purchaseGoogleProduct(cover.mGoogleProductId, IInAppBillingService.ITEM_TYPE_INAPP,
                    REQUEST_CODE_PURCHASE_COVER, activity);
        }
    }

    /**
     * Works like purchaseCoverIfNetwork, but buys with the subscription item type and request
     * code.
     */
    public void purchaseSubscriptionIfNetwork(SubscriptionType subscriptionType, Activity activity) {
        if (!NetworkHelper.isNetworkAvailable()) {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        } else if (Branding.isAmazonAppStore()) {
            purchaseAmazonProduct(subscriptionType.mAmazonProductId, PurchaseType.SUBSCRIPTION);
        } else {
            purchaseGoogleProduct(subscriptionType.mGoogleProductId, IInAppBillingService.ITEM_TYPE_SUBS,
                    REQUEST_CODE_PURCHASE_SUBSCRIPTION, activity);
        }
    }

    /**
     * The product ids of the given subscription types that the store offers. On Amazon these are the ones its
     * item data answers reported so far; the ids are asked for again, so a later call knows new ones.
     */
    public List<String> getValidSubscriptionIds(List<SubscriptionType> subscriptionTypes) {
        List<String> validIds = new ArrayList<>();
        if (Branding.isAmazonAppStore()) {
            // Every call starts a new item data request whose answer reaches the set only later,
            // so a call can miss ids the store does offer. Example: skus {a, b} are asked for and
            // an earlier answer left {a} in the set, so the result is [a].
            Set<String> skus = requestAmazonItemData(subscriptionTypes);
            for (String sku : skus) {
                if (mAvailableAmazonSubscriptionIds.contains(sku)) {
                    validIds.add(sku);
                }
            }
            return validIds;
        }

        // Types without a Google product id are skipped, so they are never reported as valid here.
        ArrayList<String> productIds = new ArrayList<>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (subscriptionType.mGoogleProductId != null) {
                productIds.add(subscriptionType.mGoogleProductId);
            }
        }
        Bundle skusBundle = new Bundle();
        skusBundle.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, productIds);
        try {
            // Only ids that Play knows come back in DETAILS_LIST, each as a JSON object whose
            // productId field is collected.
            Bundle skuDetails = mBillingService.getSkuDetails(BILLING_API_VERSION, mContext.getPackageName(),
                    IInAppBillingService.ITEM_TYPE_SUBS, skusBundle);
            if (skuDetails.getInt(IInAppBillingService.RESPONSE_CODE) == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                for (String detailsJson : skuDetails.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
                    validIds.add(JsonParser.parseString(detailsJson).getAsJsonObject().get("productId").getAsString());
                }
            }
        } catch (RemoteException e) {
            // A remote failure leaves the list empty, because it can only come from the
            // getSkuDetails call before any id is added.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return validIds;
    }

    /**
     * The Google Play purchases the user owns, items and subscriptions; none on Amazon.
     */
    public List<GoogleReceipt> getGooglePurchaseReceipts() {
        List<GoogleReceipt> receipts = new ArrayList<>();
        if (Branding.isAmazonAppStore()) {
            return receipts;
        }
        // Items first, then subscriptions; a failure for one type skips only that type's receipts.
        addOwnedGoogleReceipts(IInAppBillingService.ITEM_TYPE_INAPP, receipts);
        addOwnedGoogleReceipts(IInAppBillingService.ITEM_TYPE_SUBS, receipts);
        return receipts;
    }

    /**
     * Handles the Play purchase screen's result; results of other requests are ignored.
     */
    public void handleGooglePurchaseIntent(int requestCode, int resultCode, Intent data)
            throws ApiNotInitializedException {
        if (requestCode != REQUEST_CODE_PURCHASE_COVER && requestCode != REQUEST_CODE_PURCHASE_SUBSCRIPTION) {
            return;
        }
        // Success needs both an OK activity result and an OK billing code in the extras; a missing
        // code reads as -1 and counts as failure, as does a cancelled screen.
        if (resultCode == Activity.RESULT_OK && data.getIntExtra(IInAppBillingService.RESPONSE_CODE, -1)
                == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            ApiUrls apiUrls = ServerUrlHolder.getApiUrls();
            String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
            // The request code, not the purchase data, decides whether the receipt goes to the
            // purchases url or the subscriptions url.
            if (requestCode == REQUEST_CODE_PURCHASE_COVER) {
                sendPurchase(apiUrls.mGooglePurchasesUrl, purchaseData, PurchaseType.COVER);
            } else {
                sendPurchase(apiUrls.mGoogleSubscriptionsUrl, purchaseData, PurchaseType.SUBSCRIPTION);
            }
        } else {
            Log.w(LOG_TAG, "Google purchase not completed, result code " + resultCode);
            EventBusProvider.getInstance().post(new PurchaseFailedEvent());
        }
    }

    /**
     * Keeps the Amazon subscription skus the item data answer offers.
     */
    public void setAvailableAmazonSubscriptionIds(ItemDataResponse itemDataResponse) {
        // A failed answer leaves the known set untouched.
        if (itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
            return;
        }
        // Only subscription items are added; skus the answer reports unavailable are removed
        // afterwards, even ones that earlier answers added.
        for (Item item : itemDataResponse.getItemData().values()) {
            if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {
                mAvailableAmazonSubscriptionIds.add(item.getSku());
            }
        }
        mAvailableAmazonSubscriptionIds.removeAll(itemDataResponse.getUnavailableSkus());
    }

    public void handleAmazonPurchaseResponse(PurchaseResponse purchaseResponse) throws ApiNotInitializedException {
        // Removed whether or not the purchase succeeded, so each request id is used once.
        PurchaseType type = mAmazonPurchaseTypesByRequestId.remove(purchaseResponse.getRequestId());
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            ApiUrls apiUrls = ServerUrlHolder.getApiUrls();
            // COVER goes to the purchases url; any other type goes to the subscriptions url.
            String url = type == PurchaseType.COVER ? apiUrls.mAmazonPurchasesUrl : apiUrls.mAmazonSubscriptionsUrl;
            sendPurchase(url, GsonHelper.parseAmazonPurchaseResponseToJson(purchaseResponse), type);
        } else {
            Log.w(LOG_TAG, "Amazon purchase not completed: " + purchaseResponse.getPurchaseRequestStatus());
            EventBusProvider.getInstance().post(new PurchaseFailedEvent());
        }
    }

    /**
     * The next getInstance makes a new helper for the branding's store; a kiosk that holds this one (a restarted
     * kiosk made it before the old one is destroyed) keeps using it.
     */
    public void unbindServices() {
        // Takes the same class lock as getInstance, so a concurrent getInstance sees either the
        // old helper or null.
        synchronized (InAppBillingHelper.class) {
            mInstance = null;
        }
    }

    /**
     * Opens the Play purchase screen from the activity; its answer comes back to the activity's onActivityResult,
     * which hands it to handleGooglePurchaseIntent.
     */
    private void purchaseGoogleProduct(String productId, String itemType, int requestCode, Activity activity) {
        try {
            Bundle buyIntentBundle = mBillingService.getBuyIntent(BILLING_API_VERSION, mContext.getPackageName(),
                    productId, itemType, "");
            // A non-OK code posts the failure event without opening any screen.
            if (buyIntentBundle.getInt(IInAppBillingService.RESPONSE_CODE)
                    == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
                // The empty fill-in intent and the three zeros add no data and change no flags of
                // the started intent.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } else {
                EventBusProvider.getInstance().post(new PurchaseFailedEvent());
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            EventBusProvider.getInstance().post(new PurchaseFailedEvent());
        }
    }

    private void addOwnedGoogleReceipts(String itemType, List<GoogleReceipt> receipts) {
        try {
            Bundle purchases = mBillingService.getPurchases(BILLING_API_VERSION, mContext.getPackageName(),
                    itemType, null);
            if (purchases.getInt(IInAppBillingService.RESPONSE_CODE) == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                // Each purchase's JSON is parsed into a GoogleReceipt by GsonHelper.
                for (String purchaseData : purchases.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST)) {
                    receipts.add(GsonHelper.parseGoogleReceiptFromJson(purchaseData));
                }
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    private void purchaseAmazonProduct(String sku, PurchaseType type) {
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        // The type is kept under the returned request id so handleAmazonPurchaseResponse can match
        // the answer to it.
        mAmazonPurchaseTypesByRequestId.put(requestId, type);
    }

    /**
     * Asks Amazon for the item data of the subscription types' skus and returns those skus.
     */
    private Set<String> requestAmazonItemData(List<SubscriptionType> subscriptionTypes) {
        // Types without an Amazon product id are left out; if none remain, no request is made and
        // an empty set is returned.
        Set<String> skus = new HashSet<>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (subscriptionType.mAmazonProductId != null) {
                skus.add(subscriptionType.mAmazonProductId);
            }
        }
        if (!skus.isEmpty()) {
            PurchasingManager.initiateItemDataRequest(skus);
        }
        return skus;
    }

    /**
     * Stores the user of a subscription purchase's answer, with its subscriptions, as AccountHelper does.
     */
    private static void persistUser(BufferedReader response) {
        try {
            // The callable is run directly on the current thread rather than submitted to an
            // executor.
            new PersistUserCallable(GsonHelper.parseUserFromReader(response)).call();
        } catch (Exception exception) {
            // Failures are only logged, so the purchase still counts as a success.
            Log.e(LOG_TAG, ":: persistUser ::", exception);
        }
    }

    /**
     * Sends the store's receipt to the server, which grants the purchase; only then it counts as a success.
     */
    private void sendPurchase(String url, final String receiptJson, final PurchaseType type) {
        // Any onResponse counts as the server accepting the purchase; the status code is not
        // looked at.
        ServerHelper.sendRequest("POST", url, receiptJson, new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader response, int statusCode) {
                // The answer is read as a user only for subscriptions, and it is stored before the
                // success event is posted, so listeners that read the database afterwards see it.
                if (type == PurchaseType.SUBSCRIPTION) {
                    persistUser(response);
                }
                EventBusProvider.getInstance().post(new PurchaseSuccessEvent(type, receiptJson));
            }

            @Override
            public void onResponseFailed(Exception exception) {
                Log.e(LOG_TAG, "Sending the purchase failed: " + exception.getMessage(), exception);
                // The exception's message is also shown to the user as a toast.
                Toaster.toastLong(exception.getMessage());
                EventBusProvider.getInstance().post(new PurchaseFailedEvent());
            }
        });
    }
}
