/*
 * Hosts the kiosk variant of VoucherFragment in the dialog's content container; all voucher
 * handling happens inside that fragment.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.VoucherFragment;

/**
 * Dialog of the kiosk in which the user redeems a voucher code.
 */
public class VoucherActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(VoucherFragment.createForKiosk());
    }
}
