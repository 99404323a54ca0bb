/*
 * Registration screen built on BaseSigningFragment that adds a password-confirmation field. A tap
 * on the register button checks the network, then runs the base validation plus two checks on the
 * confirmation field, shows a blocking progress dialog, clears the cached ETag for the
 * registration URL, and sends the user's JSON with this fragment as the listener. The overridden
 * hooks supply the registration-specific success and failure toasts.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

public class RegisterFragment extends BaseSigningFragment {

    public static final String LOG_TAG = RegisterFragment.class.getSimpleName();

    /**
     * Bound in initViews and read only by isInputValid.
     */
    private EditText mPasswordConfirm;

    public RegisterFragment() {
        super(R.layout.register_fragment_layout);
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_register_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_register_failed);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // Bound before the register button gets its listener, so the field is already set when a
        // click triggers isInputValid.
        initPasswordConfirm(view);
        initRegisterButton(view);
    }

    private void initPasswordConfirm(View view) {
        mPasswordConfirm = (EditText) view.findViewById(R.id.signing_input_password_confirm);
    }

    private void initRegisterButton(View view) {
        View registerButton = view.findViewById(R.id.register_fragment_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    registerUserIfNetwork();
                } catch (ApiNotInitializedException e) {
                    toastLong(e.getMessage());
                    // The progress dialog may already be showing if registerUser opened it before
                    // sendRegisterUserRequest threw.
                    ProgressDialogHelper.dismiss();
                }
            }
        });
    }

    private void registerUserIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            registerUser();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    /**
     * Public, unlike the login counterpart, and it checks only the input; the network check lives
     * in registerUserIfNetwork.
     */
    public void registerUser() throws ApiNotInitializedException {
        if (isInputValid()) {
            ProgressDialogHelper.show(mContext, false);
            sendRegisterUserRequest();
        }
    }

    @Override
    protected boolean isInputValid() {
        boolean isValid = super.isInputValid();
        // The non-short-circuiting &= runs every check even after one fails; for example, with an
        // empty confirmation field isFilled returns false, yet isPasswordMatching is still called.
        isValid &= ValidationHelper.isFilled(mPasswordConfirm, getString(R.string.error_text_input_empty));
        isValid &= ValidationHelper.isPasswordMatching(mPassword, mPasswordConfirm, getString(R.string.error_password_not_match));
        return isValid;
    }

    private void sendRegisterUserRequest() throws ApiNotInitializedException {
//      drop the cached ETag for the registration URL before sending the credentials
        ETagCache.removeETag(ServerUrlHolder.getRegistrationUrl());
        User user = new User(getString(mEmail), getString(mPassword));
        ServerHelper.sendRegisterUserRequest(user.toJsonString(), this);
    }
}
