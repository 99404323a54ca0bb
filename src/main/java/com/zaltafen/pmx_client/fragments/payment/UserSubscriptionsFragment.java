/*
 * Shows the user's stored subscriptions as one inflated row each, with the subscription type's
 * title, a formatted expiration date, and either a read-only status text or a cancel button.
 * onCreateView first loads the list of valid Google subscription ids and then builds the rows,
 * because each row's choice between status text and button reads that list. The cancel button
 * moves through its states: tapping opens a confirmation dialog, a confirmed dialog disables the
 * button and sends a GET to the subscription's cancellation URL, and the result either marks the
 * button canceled or restores it with a failure toast. A row whose subscription type cannot be
 * found is logged and left out, and the other rows are still added.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.io.InvalidObjectException;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsFragment extends BaseFragment {

    /**
     * Value in dp, converted to pixels in setMarginToRow by multiplying by display density; for
     * example, density 2.0 gives 40 px.
     */
    public static final int ROW_BOTTOM_MARGIN = 20;
    private static final String LOG_TAG = UserSubscriptionsFragment.class.getSimpleName();
    /**
     * Kept from onCreateView so the row helpers can inflate row layouts later without being passed
     * the inflater.
     */
    private LayoutInflater mInflater;
    /**
     * Filled by initSubscriptionIds before any row is built and read only by
     * isValidGoogleSubscription.
     */
    private List<String> mSubscriptionIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_subscriptions_fragment_layout, container, false);
        mInflater = inflater;

        // Must run before initViews, because handleDisplayCancelButton calls contains on
        // mSubscriptionIds; with the order reversed the field would still be null and building the
        // first row would throw a NullPointerException.
        initSubscriptionIds();
        initViews(view);

        return view;
    }

    private void initSubscriptionIds() {
        mSubscriptionIds = InAppBillingHelper.getInstance().getValidSubscriptionIds(
                DatabaseHelper.getSubscriptionTypes()
        );
    }

    private void initViews(View view) {
        addUserSubscriptionRows(view);
    }

    private void addUserSubscriptionRows(View view) {
        ViewGroup subscriptionTable = (ViewGroup) view.findViewById(R.id.user_subscriptions_container);

        List<Subscription> subscriptions = DatabaseHelper.getUserSubscriptions();
        // The placeholder view is visible only when there are zero subscriptions and gone
        // otherwise; size() is called directly, so the list returned here must not be null.
        hideFakeView(subscriptions.size(), view);

        for (Subscription subscription : subscriptions) {
            // Each subscription is added on its own, so a missing type for one subscription does
            // not stop the rows after it.
            tryAddSubscriptionRowToTable(subscriptionTable, subscription);
        }
    }

    private void hideFakeView(int subscriptionsSize, View view) {
        view.findViewById(R.id.user_subscription_fake_view)
        .setVisibility(subscriptionsSize > 0 ? View.GONE : View.VISIBLE);
    }

    private void tryAddSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) {
        try {
            addSubscriptionRowToTable(subscriptionTable, subscription);
        } catch (SubscriptionTypeNotFoundException e) {
            // Only SubscriptionTypeNotFoundException is caught; that row is simply omitted, while
            // any other exception still propagates out of onCreateView.
            Log.e(LOG_TAG, ":: tryAddSubscriptionRowToTable ::" + e, e);
        }
    }

    private void addSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) throws SubscriptionTypeNotFoundException {
        // The type lookup runs before anything is inflated, so if it throws, no partial row is
        // created or added to the table.
        SubscriptionType subscriptionType = DatabaseHelper.getSubscriptionType(subscription.mSubscriptionTypeId);

        // Inflated without a parent, so the row gets no layout params from the container;
        // setMarginToRow supplies them explicitly.
        View subscriptionRow = mInflater.inflate(R.layout.user_subscription_row, null);
        TextView title = (TextView) subscriptionRow.findViewById(R.id.user_subscription_row_title);
        TextView expirationDate = (TextView) subscriptionRow.findViewById(R.id.user_subscription_row_expiration_date);

        title.setText(subscriptionType.mTitle);
        expirationDate.setText(getString(R.string.expires_to, getFormattedDate(subscription.mTo)));

        setMarginToRow(subscriptionRow);
        handleDisplayCancelButton(subscription, subscriptionRow, subscriptionType.mGoogleProductId);

        subscriptionTable.addView(subscriptionRow);
    }

    private void setMarginToRow(View row) {
        // The cast truncates rather than rounds: at density 1.5 the margin is 30 px, while at
        // density 1.33 the result 26.6 becomes 26 px.
        int bottomMargin = (int) (ROW_BOTTOM_MARGIN * PMXApplication.getDisplayMetrics().density);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, bottomMargin);
        row.setLayoutParams(params);
    }

    private void handleDisplayCancelButton(final Subscription subscription, View subscriptionRow, String googleProductId) {
        // On an Amazon build the condition short-circuits and the id list is never consulted;
        // otherwise a product id missing from mSubscriptionIds also gets the status text, and only
        // a listed id gets a cancel button.
        if (Branding.isAmazonAppStore() || !isValidGoogleSubscription(googleProductId)) {
            initStateTextView(subscription, subscriptionRow);
        } else {
            initCancelButton(subscription, subscriptionRow);
        }
    }

    private boolean isValidGoogleSubscription(String googleProductId) {
        return mSubscriptionIds.contains(googleProductId);
    }

    private void initStateTextView(Subscription subscription, View subscriptionLine) {
        TextView textView = (TextView) subscriptionLine.findViewById(R.id.activity_settings_subscription_state_text_view);
        textView.setVisibility(View.VISIBLE);

        // A cancelled subscription is labelled as expiring; any other is labelled as valid.
        if (subscription.mIsCancelled)
            textView.setText(getString(R.string.subscription_expires));
        else
            textView.setText(getString(R.string.subscription_valid));
    }

    private void initCancelButton(final Subscription subscription, View subscriptionLine) {
        final Button cancelButton = (Button) subscriptionLine.findViewById(R.id.user_subscription_row_cancel_button);
        cancelButton.setVisibility(View.VISIBLE);
        // An already-cancelled subscription shows the disabled canceled state and never receives a
        // click listener.
        if (subscription.mIsCancelled) {
            setCancelButtonToCanceled(cancelButton);
        } else {
            setSubscriptionCancelListener(subscription, cancelButton);
        }
    }

    private void setSubscriptionCancelListener(final Subscription subscription, final Button cancelButton) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancellationDialog(subscription, cancelButton);
            }
        });
    }

    private void showCancellationDialog(final Subscription subscription, final Button cancelButton) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; the negative button closes the dialog and leaves
                // the button unchanged.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The button is disabled before the request goes out, so further taps
                        // cannot send a second cancellation while the first is pending.
                        setCancelButtonToPending(cancelButton);
                        sendCancellationRequest(subscription, cancelButton);
                        break;
                }
            }
        };

        DialogHelper.showAlertDialog(mContext, R.string.alert_dialog_cancel_subscription_title,
                R.string.alert_dialog_cancel_subscription_message, R.string.ok, R.string.cancel, listener);
    }

    private void sendCancellationRequest(Subscription subscription, final Button cancelButton) {
        // A plain GET to the URL carried by the subscription itself; only the listener below
        // reacts to the outcome.
        ServerHelper.sendSimpleGetRequest(subscription.mCancellationUrl, createCancelRequestListener(cancelButton));
    }

    private void setCancelButtonToPending(Button cancelButton) {
        cancelButton.setText(getString(R.string.please_wait));
        cancelButton.setEnabled(false);
    }

    private RequestListener<BufferedReader> createCancelRequestListener(final Button cancelButton) {
        return new RequestListener<BufferedReader>() {

            @Override
            public void onResponse(BufferedReader responseReader, int responseCode) {
                // Neither responseCode nor the reader is inspected, so any delivered response
                // switches the button to the canceled state.
                setCancelButtonToCanceled(cancelButton);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // The click listener set in setSubscriptionCancelListener is still attached, so
                // re-enabling the button lets the user retry through the same dialog.
                setCancelButtonToCancable(cancelButton);
                toastLong(R.string.toast_subscription_cancel_failed);
            }

        };
    }

    private void setCancelButtonToCanceled(Button cancelButton) {
        cancelButton.setText(getString(R.string.subscription_canceled));
        cancelButton.setTextColor(getResources().getColor(R.color.grey));
        cancelButton.setEnabled(false);
    }

    private void setCancelButtonToCancable(Button cancelButton) {
        cancelButton.setText(getString(R.string.cancel_subscription_button));
        cancelButton.setTextColor(getResources().getColor(R.color.text_color_light));
        cancelButton.setEnabled(true);
    }

    private String getFormattedDate(Date date) {
        String formattedDate;
        try {
            formattedDate = Utils.formatDate(date);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: getFormattedDate ::" +  e.getMessage());
            // When Utils.formatDate throws InvalidObjectException, the row shows this placeholder
            // text and only the exception message is logged.
            formattedDate = "n.a.";
        }
        return formattedDate;
    }
}
