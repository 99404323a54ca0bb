/*
 * Inflates the layout given by the subclass, binds the email and password inputs, and checks them
 * before a request is sent. It also handles that request's answer. On success it parses and
 * persists the user, saves the trimmed email and the logged-in flag, shows a toast, posts
 * UserRequestSuccessEvent, dismisses the progress dialog and finishes the activity. On failure it
 * shows the fail toast, then shows the server's own message when one can be parsed, and always
 * dismisses the dialog. mEmail and mPassword are set in onCreateView, so validation and the
 * response handlers only work after the view exists.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;

/**
 * Base of the login and register forms: the email and password inputs, their validation, and the
 * handling of the server's answer, which stores the returned account and closes the screen.
 */
public abstract class BaseSigningFragment extends BaseFragment implements RequestListener<BufferedReader> {

    private static final String LOG_TAG = BaseSigningFragment.class.getSimpleName();

    /**
     * Fixed by the subclass constructor and used once per onCreateView.
     */
    private final int mLayoutId;

    /**
     * Null until initEmailInput runs during onCreateView.
     */
    protected EditText mEmail;

    protected EditText mPassword;

    public BaseSigningFragment(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(mLayoutId, container, false);
        // Binds the inputs before the view is returned, so isInputValid and onResponse can read
        // them.
        initViews(view);
        return view;
    }

    /**
     * Overridable; an override must still leave mEmail and mPassword set, because validation and
     * onResponse read both.
     */
    protected void initViews(View view) {
        initEmailInput(view);
        mPassword = (EditText) view.findViewById(R.id.signing_input_password);
    }

    protected void initEmailInput(View view) {
        mEmail = (EditText) view.findViewById(R.id.signing_input_email);
    }

    /**
     * Trimmed like the validators check it.
     */
    protected String getString(EditText editText) {
        return editText.getText().toString().trim();
    }

    protected boolean isInputValid() {
        String emptyError = getString(R.string.error_text_input_empty);
        // With && the email format is checked only once the field is filled, so an empty email
        // fails on the empty rule alone.
        boolean isValid = ValidationHelper.isFilled(mEmail, emptyError)
                && ValidationHelper.isEmailValid(mEmail, getString(R.string.error_email_not_valid));
        // &= does not short-circuit, so the password check still runs when the email has already
        // failed.
        isValid &= ValidationHelper.isFilled(mPassword, emptyError);
        return isValid;
    }

    protected abstract void showSuccessToast();

    protected abstract void showFailToast();

    //region RequestListener
    @Override
    public void onResponse(BufferedReader response, int statusCode) {
        // Any exception from parsing or persisting jumps to the catch before the preference
        // writes, so a user that could not be stored is not marked logged in.
        try {
            User user = GsonHelper.parseUserFromReader(response);
            new PersistUserCallable(user).call();
            // The email comes from the input field, trimmed, not from the parsed user.
            PreferencesHelper.setUserEmail(getString(mEmail));
            PreferencesHelper.setUserIsLoggedIn(true);
            showSuccessToast();
            // Posted before the activity finishes, so subscribers hear of the login while this
            // screen is still alive.
            EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
            ProgressDialogHelper.dismiss();
            getActivity().finish();
        } catch (Exception exception) {
            // Catches every exception in the success path, so a bad body ends with the fail toast
            // and a dismissed dialog instead of a crash.
            Log.e(LOG_TAG, ":: onResponse ::" + exception, exception);
            showFailToast();
            ProgressDialogHelper.dismiss();
        }
    }

    @Override
    public void onResponseFailed(Exception exception) {
        Log.e(LOG_TAG, ":: onResponseFailed ::" + exception);
        // The generic fail toast always shows; the server's message follows as a second, long
        // toast only when one could be read.
        showFailToast();
        String serverMessage = getServerErrorMessage(exception);
        if (TextUtils.isEmpty(serverMessage) == false) {
            toastLong(serverMessage);
        }
        ProgressDialogHelper.dismiss();
    }
    //endregion

    /**
     * The message of the error body the server sent, or null when there is none.
     */
    private String getServerErrorMessage(Exception exception) {
        // Only a StatusCodeException carries a response body; any other failure gives no server
        // message.
        if (exception instanceof StatusCodeException) {
            try {
                ServerError serverError = GsonHelper.parseServerErrorFromJson(
                        ((StatusCodeException) exception).getResponseBody());
                // A null parse result also yields null, which the caller treats like no message.
                return serverError == null ? null : serverError.mMessage;
            } catch (Exception parseException) {
                // A body that can't be parsed is only logged, so onResponseFailed still reaches
                // the dialog dismissal.
                Log.e(LOG_TAG, ":: getServerErrorMessage ::" + parseException);
            }
        }
        return null;
    }
}
