/*
 * Login screen built on BaseSigningFragment. A tap on the login button checks the network and
 * validates the input, then shows a blocking progress dialog, clears the cached ETag for the login
 * URL, and sends the user's JSON with this fragment as the request listener. The overridden toast
 * hooks supply the login-specific success and failure messages. An optional register button posts
 * an event to switch to registration, and the email field is prefilled from stored preferences.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

public class LoginFragment extends BaseSigningFragment {

    public static final String LOG_TAG = LoginFragment.class.getSimpleName();

    /**
     * Defaults to true; only createWithoutRegisterButton clears it. It also chooses the analytics
     * label sent in loginUser.
     */
    private boolean mIsRegisterButtonVisible = true;

    public LoginFragment() {
        super(R.layout.login_fragment_layout);
    }

    public static LoginFragment createWithoutRegisterButton() {
        LoginFragment loginFragment = new LoginFragment();
        // Set right after construction and before any view exists, so initViews sees the value
        // when it decides whether to set up the register button.
        loginFragment.mIsRegisterButtonVisible = false;
        return loginFragment;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        initLoginButton(view);
        initRegisterButtonIfNeeded(view);
    }

    private void initLoginButton(View view) {
        View loginButton = view.findViewById(R.id.login_fragment_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    loginUserIfNetwork();
                } catch (ApiNotInitializedException e) {
                    // The progress dialog may already be showing if loginUser opened it before
                    // sendLoginUserRequest threw, so it is dismissed before the error toast.
                    ProgressDialogHelper.dismiss();
                    toastLong(e.getMessage());
                }
            }
        });
    }

    private void loginUserIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            loginUser();
        } else {
            // Without a network connection, input is not validated and no dialog is shown; only
            // the toast appears.
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void loginUser() throws ApiNotInitializedException {
        if (isInputValid()) {
            ProgressDialogHelper.show(mContext, false);
            sendLoginUserRequest();

            // Logged only after valid input has led to a sent request; a visible register button
            // gives the label "kiosk", and a hidden one gives "reader".
            FlurryHelper.logEvent("tap_login", mIsRegisterButtonVisible ? "kiosk" : "reader");
        }
    }

    private void sendLoginUserRequest() throws ApiNotInitializedException {
//      drop the cached ETag for the login URL before sending the credentials
        ETagCache.removeETag(ServerUrlHolder.getLoginUrl());
        User user = new User(getString(mEmail), mPassword.getText().toString());
        ServerHelper.sendLoginUserRequest(user.toJsonString(), this);
    }

    private void initRegisterButtonIfNeeded(View view) {
        // When the flag is false, the register button keeps its inflated state and gets no click
        // listener.
        if (mIsRegisterButtonVisible) {
            initRegisterButton(view);
        }
    }

    private void initRegisterButton(View view) {
        View registerButton = view.findViewById(R.id.login_fragment_register_button);
        registerButton.setVisibility(View.VISIBLE);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBusProvider.getInstance().post(new ShowRegisterFragmentEvent());
            }
        });
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_login_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_login_failed);
    }

    @Override
    protected void initEmailInput(View view) {
        super.initEmailInput(view);
        // super runs first so that mEmail is bound before it is filled with the stored email.
        mEmail.setText(PreferencesHelper.getUserEmail());
    }

}
