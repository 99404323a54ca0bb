/*
 * Opens with the login form, built with or without a register button depending on a Branding flag.
 * While resumed, the activity is registered on the Otto event bus; a ShowRegisterFragmentEvent
 * replaces the login form with the register form in the same container.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.fragments.signing.RegisterFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;

/**
 * Dialog with the login form; its register button switches to the register form. The signing
 * fragments close this screen once the server accepted the user.
 */
public class LoginActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The register button is offered only when the branding allows registration.
        replaceFragment(Branding.getBoolean("registration_enabled")
                ? new LoginFragment()
                : LoginFragment.createWithoutRegisterButton());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a register event posted while the
        // dialog is paused is not received; each register here is paired with the unregister in
        // onPause.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    /**
     * Otto finds this handler through the annotation and the parameter type.
     */
    @Subscribe
    public void onShowRegisterFragment(ShowRegisterFragmentEvent event) {
        // replaceFragment adds no back-stack entry, so Back after this closes the dialog instead
        // of returning to the login form.
        replaceFragment(new RegisterFragment());
    }
}
