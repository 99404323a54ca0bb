/*
 * Dialog-style activity that hosts KioskPaymentFragment for subscription purchases. On each resume
 * it sizes its window to 80% of the screen height. Every activity result, whatever its request
 * code, goes to the in-app billing helper.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.payment.KioskPaymentFragment;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class SubscriptionActivity extends BaseDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceFragment(new KioskPaymentFragment());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The width wraps its content, and the height is 80% of the screen; a 1920 px screen gives
		// 1536 px. This is applied on each resume.
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) (PMXApplication.getDisplayMetrics().heightPixels * 0.8F));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// The result is forwarded without filtering. If the billing API is not set up, the
			// exception's message is shown as a toast instead.
			InAppBillingHelper.getInstance().handleGooglePurchaseIntent(requestCode, resultCode, data);
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}

	}
}
