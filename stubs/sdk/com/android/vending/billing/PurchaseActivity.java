package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in of the Google Play purchase screen that the billing stand-in's buy intent opens. It answers at once:
 * the purchase when a test granted the product, else cancelled by the user.
 */
public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = IInAppBillingService.getInstance(this).buy(getIntent());
        setResult(answer.hasExtra(IInAppBillingService.INAPP_PURCHASE_DATA) ? RESULT_OK : RESULT_CANCELED, answer);
        finish();
    }
}
