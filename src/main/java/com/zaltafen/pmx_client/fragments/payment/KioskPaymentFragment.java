/*
 * Inflates the kiosk's subscription layout and fills its two containers with child fragments: the
 * kiosk purchase list and the user's subscriptions. The children live in the child fragment
 * manager, so they are kept and restored together with this fragment.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;

/**
 * Content of the kiosk's subscription dialog: the purchasable subscriptions above the user's
 * current subscriptions.
 */
public class KioskPaymentFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kiosk_payment_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager restores both fragments itself.
        if (savedInstanceState == null) {
            // Both adds share one transaction, so the two sections appear together.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.kiosk_payment_purchase_container, PurchaseFragment.createForKiosk())
                    .add(R.id.kiosk_payment_user_subscriptions_container, new UserSubscriptionsFragment())
                    .commit();
        }
    }
}
