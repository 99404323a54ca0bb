/*
 * Builds a side menu whose buttons are shown or hidden from Branding flags each time the view is
 * inflated. The sign-in button's label is recomputed from the login state on every resume, and
 * other code can also refresh it through the public refresh method.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconButton;

public class RightMenuFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.right_menu_fragment, container, false);
        applyBrandingSettings(view);
        return view;
    }

    private void applyBrandingSettings(View view) {
        // The restore button's visibility is set again two lines below from the in-app purchase
        // flag, and that later call decides what is finally shown.
        setVisibility(view.findViewById(R.id.right_menu_restore_button), Branding.isAmazonAppStore() ? View.VISIBLE : View.GONE);

        setVisibility(view.findViewById(R.id.right_menu_restore_button), Branding.getVisibilityForBoolean("in_app_purchase_enabled"));
        setVisibility(view.findViewById(R.id.right_menu_subscription_button), Branding.getVisibilityForBoolean("in_app_purchase_enabled"));
        setVisibility(view.findViewById(R.id.right_menu_help_button), Branding.getVisibilityForBoolean("help_enabled"));
        setVisibility(view.findViewById(R.id.right_menu_signing_button), Branding.getVisibilityForBoolean("sign_in_enabled"));
        setVisibility(view.findViewById(R.id.right_menu_voucher_button), Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(view.findViewById(R.id.right_menu_sharing_button), Branding.getVisibilityForBoolean("sharing_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLoginButtonText();
    }

    public void refreshLoginButtonText() {
        // The button is looked up in the activity's whole view hierarchy rather than this
        // fragment's view, so the fragment's view must already be attached, as it is when onResume
        // runs.
        IconButton loginButton = (IconButton) getActivity().findViewById(R.id.right_menu_signing_button);
        Boolean isRegisterEnabled = Branding.getBoolean("registration_enabled");
        String buttonText = getString(getSigningButtonTitleId(isRegisterEnabled));
        loginButton.setText(buttonText);
    }

    private int getSigningButtonTitleId(Boolean isRegisterEnabled) {
        // A logged-in user gets the logout label whatever the flag says; the registration flag is
        // only consulted otherwise, so a logged-out user with registration enabled gets the
        // combined login and register label.
        return PreferencesHelper.isUserLoggedIn() ? R.string.button_text_logout : isRegisterEnabled ? R.string.button_text_login_and_register : R.string.button_text_login;
    }
}
