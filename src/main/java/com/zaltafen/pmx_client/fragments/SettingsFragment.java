/*
 * Shows the settings screen, binding three switches and a payment-method spinner to stored
 * preferences and displaying a version line. Each control gets its listener before its stored
 * value is applied, so the first setChecked call can pass through onCheckedChanged and write the
 * value it just read back to the preferences. A long press on the version line toasts client and
 * server details from Branding and switches on debug mode in both Branding and ServerHelper.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;

public class SettingsFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnLongClickListener {
    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        initWifiSwitch(view);
        initReaderBackgroundSwitch(view);
        initWidgetControlSwitch(view);
        initPaymentSpinner(view);
        setVersionName(view);
    }

    private void initWidgetControlSwitch(View view) {
        Switch hotzonesHighlightSwitch = (Switch) view.findViewById(R.id.hotzones_highlight_switch);
        hotzonesHighlightSwitch.setOnCheckedChangeListener(this);
        hotzonesHighlightSwitch.setChecked(PreferencesHelper.isHotzonesHighlightedEnabled());
    }

    private void initWifiSwitch(View view) {
        Switch wifiDownloadSwitch = (Switch) view.findViewById(R.id.wifi_download_switch);
        wifiDownloadSwitch.setOnCheckedChangeListener(this);
        wifiDownloadSwitch.setChecked(PreferencesHelper.isDownloadOnlyViaWifi());
    }

    private void initReaderBackgroundSwitch(View view) {
        Switch readerBackgroundSwitch = (Switch) view.findViewById(R.id.reader_background_color_switch);
        readerBackgroundSwitch.setOnCheckedChangeListener(this);
        // Only a stored color exactly equal to white shows the switch as on, and any other stored
        // color shows it off; toggling stores white or black.
        readerBackgroundSwitch.setChecked(PreferencesHelper.getReaderBackgroundColor() == Color.WHITE);
    }

    private void initPaymentSpinner(View view) {
        LinearLayout paymentContainer = (LinearLayout) view.findViewById(R.id.payment_spinner_container);
        // The payment row is hidden when the store check in Branding matches or when either the
        // in-app purchase or the paypal_enabled flag is off; INVISIBLE keeps the row's space in
        // the layout, unlike GONE.
        if (Branding.isAmazonAppStore() || !Branding.getBoolean("in_app_purchase_enabled") || !Branding.getBoolean("paypal_enabled")) {
            paymentContainer.setVisibility(View.INVISIBLE);
        } else {
            Spinner paymentSpinner = (Spinner) view.findViewById(R.id.payment_spinner);
            paymentSpinner.setOnItemSelectedListener(this);
            paymentSpinner.setSelection(PreferencesHelper.getPaymentMethodIndex());
        }
    }

    private void setVersionName(View view) {
        try {
            TextView versionName = (TextView) view.findViewById(R.id.setting_version_name);
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName.setText(getResources()
                    .getString(R.string.version, pinfo.versionName, PreferencesHelper.getPublicUserId()));
            versionName.setOnLongClickListener(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // One listener serves all three switches, so the branch is picked by view id; a switch
        // with any other id changes nothing.
        if (compoundButton.getId() == R.id.wifi_download_switch) {
            PreferencesHelper.setDownloadOnlyViaWifi(isChecked);
        } else if (compoundButton.getId() == R.id.hotzones_highlight_switch) {
            PreferencesHelper.setHotzonesHighlightingEnabled(isChecked);
        } else if (compoundButton.getId() == R.id.reader_background_color_switch) {
            PreferencesHelper.setReaderBackgroundColor(isChecked ? Color.WHITE : Color.BLACK);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferencesHelper.setPaymentMethodIndex(position);
        // Besides the index, this records that a payment method has been chosen.
        PreferencesHelper.setPaymentMethodChosen(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onLongClick(View v) {
        toastLong(getClientInformationText());
        enableDebugMode();
        // Returning false leaves the long click unconsumed, so any other handling of it on the
        // view can still run.
        return false;
    }

    private String getClientInformationText() {
        StringBuilder builder = new StringBuilder();
        try {
            // If the first package lookup throws, only the "client version: " label has been
            // appended, so that label alone is returned.
            builder.append("client version: ")
                    .append(mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionName)
                    .append(" - ")
                    .append(mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionCode)
                    .append("\nprofile id: ").append(Branding.getInteger("delivery_profile_id"))
                    .append("\nprofile token: ").append(Branding.getString("delivery_profile_token"))
                    .append("\nserver address: ").append(Branding.getString("base_url"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: getClientInformationText ::" + e, e);
        }
        return builder.toString();
    }

    private void enableDebugMode() {
        Branding.setBoolean("debug_enabled", true);
        // Nothing in this class turns debug mode off again, and each long press sets both the
        // Branding flag and ServerHelper.
        ServerHelper.setDebugMode(true);
    }
}
