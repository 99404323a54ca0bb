/*
 * Receives callbacks from the Amazon in-app purchasing SDK and passes the useful ones to
 * InAppBillingHelper. When the SDK reports it is available, a user id request is started, but the
 * user id response and purchase update responses are ignored. Item data fills the helper's set of
 * available subscription ids. A purchase response goes to the helper, with a toast instead when
 * the response is null or the helper reports the API is not initialized.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

	@SuppressWarnings("unused")
    private final String LOG_TAG = AmazonPurchaseObserver.class.getSimpleName();
    private Context mContext;

	public AmazonPurchaseObserver(Context context) {
        super(context);
        mContext = context;
	}

	@Override
	public void onSdkAvailable(boolean isSandbox) {
		// Started whether or not the SDK runs in sandbox mode; the answer arrives in
		// onGetUserIdResponse, which discards it.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        final InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        inAppBillingHelper.setAvailableAmazonSubscriptionIds(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse == null) {
            Toaster.toastLong(R.string.toast_product_invalid);
        } else {
            handleAmazonPurchaseResponse(purchaseResponse);
        }
	}

    private void handleAmazonPurchaseResponse(PurchaseResponse purchaseResponse) {
        try {
            InAppBillingHelper.getInstance().handleAmazonPurchaseResponse(purchaseResponse);
        } catch (ApiNotInitializedException e) {
            // The message is shown to the user rather than rethrown, so the SDK callback returns
            // normally.
            Toaster.toastLong(e.getMessage());
        }
    }

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
}
