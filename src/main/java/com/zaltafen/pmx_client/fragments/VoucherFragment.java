/*
 * Lets the user enter a voucher code and submit it either with the keyboard's done action or with
 * the send button. Both paths check the network, show a progress dialog and write the text into
 * mVoucherCode. They then send its JSON through ServerHelper with this fragment as the listener,
 * and log a Flurry event tagged with the fragment's origin. The listener callbacks toast a message
 * built from mVoucherCode and dismiss the dialog, and on success they also post a
 * VoucherCodeSuccessEvent on the event bus.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.user.VoucherCode;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;

public class VoucherFragment extends BaseFragment implements RequestListener<BufferedReader> {
    /**
     * Holds the last submitted code. onCreate creates it, sendVoucherCodeRequest fills mCode just
     * before sending, and getVoucherMessage reads it back when the server answers.
     */
    private VoucherCode mVoucherCode;
    private EditText mVoucherCodeEditText;
    /**
     * Origin tag for the Flurry event, set only by the two factory methods below as "kiosk" or
     * "reader".
     */
    private String mFlurryFromWhere;

    public static VoucherFragment createForKiosk() {
        VoucherFragment fragment = new VoucherFragment();
        fragment.mFlurryFromWhere = "kiosk";

        return fragment;
    }

    public static VoucherFragment createForReader() {
        VoucherFragment fragment = new VoucherFragment();
        fragment.mFlurryFromWhere = "reader";

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so both input paths set up later in onCreateView find it ready, since
        // onCreate runs before onCreateView.
        mVoucherCode = new VoucherCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voucher_fragment_layout, container, false);
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        initEditText(view);
        initButton(view);
    }

    private void initEditText(View view) {
        mVoucherCodeEditText = (EditText) view.findViewById(R.id.vouchercode);
        mVoucherCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the done action submits; returning false for other actions leaves them to
                // the text view's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        sendVoucherCodeRequestIfNetwork();
                    } catch (ApiNotInitializedException e) {
                        toastLong(e.getMessage());
                        ProgressDialogHelper.dismiss();
                    }

                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Without a network only a toast appears: no progress dialog, no request and no analytics
     * event.
     */
    private void sendVoucherCodeRequestIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            sendVoucherCodeRequest();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void sendVoucherCodeRequest() throws ApiNotInitializedException {
        // The dialog is shown before sendVoucherRequest can throw. The callers' catches dismiss it
        // on that path.
        ProgressDialogHelper.show(mContext, false);
        // Overwriting mCode on every submit means a response to an earlier request is reported
        // with the most recently submitted code.
        mVoucherCode.mCode = mVoucherCodeEditText.getText().toString();
        ServerHelper.sendVoucherRequest(mVoucherCode.toJsonString(), this);
        // Logged only when sendVoucherRequest returns without throwing.
        FlurryHelper.logEvent("tap_voucher_code", mFlurryFromWhere);
    }

    private void initButton(View view) {
        View voucherCodeSendButton = view.findViewById(R.id.vouchercode_send_button);
        voucherCodeSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendVoucherCodeRequestIfNetwork();
                } catch (ApiNotInitializedException e) {
                    // Unlike the editor path, this toast calls Toaster directly and so skips the
                    // isAdded check in BaseFragment's toastLong.
                    Toaster.toastLong(e.getMessage());
                    ProgressDialogHelper.dismiss();
                }
            }
        });
    }

    //region RequestListener
    @Override
    public void onResponse(BufferedReader rawResponse, int statusCode) {
        // Any call here counts as success, because neither the status code nor the body is read.
        // The event is posted before the toast, so subscribers hear of it even when the fragment
        // is no longer added and the toast is skipped.
        EventBusProvider.getInstance().post(new VoucherCodeSuccessEvent());
        toastShort(getVoucherMessage(R.string.voucher_success));
        ProgressDialogHelper.dismiss();
    }

    @Override
    public void onResponseFailed(Exception exception) {
        toastShort(getVoucherMessage(R.string.voucher_error));
        ProgressDialogHelper.dismiss();
    }
    //endregion

    private String getVoucherMessage(int stringID) {
        // mContext, unlike the fragment, still gives strings after the fragment is detached.
        final String buttonVoucher = mContext.getString(R.string.button_text_voucher);
        // The format gets the button label and the entered code as its first and second arguments,
        // so for code ABC123 the message carries both the label and ABC123.
        return mContext.getString(stringID, buttonVoucher, mVoucherCode.mCode);
    }
}
