/*
 * Shows purchase options: an optional single-edition button and one button per purchasable
 * subscription. The factories store the options in the argument Bundle, which onCreate reads into
 * fields, and onCreateView builds the views. When subscriptions are wanted, a background task
 * loads the subscription types from the database and asks the billing helper which product ids are
 * valid. The listener then filters mSubscriptionTypes, adds buttons, aligns the edition button,
 * sets the description and refreshes every PaymentFragment in the same manager. mSubscriptionTypes
 * is written by the task and read by the listener, so every step after loading works on what that
 * task fetched.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.views.ProgressCircleView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

public class PurchaseFragment extends BaseFragment {
    private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();
    /**
     * Argument keys written by the factories and read once in initArguments; a missing key falls
     * back to the default given there.
     */
    private static final String BUNDLE_KEY_FLURRY_FROM_WHERE = "flurry_from_where";
    private static final String BUNDLE_KEY_CATEGORY_ID_OF_COVER = "category_id_of_cover";
    private static final String BUNDLE_KEY_EDITION_PRICE_TEXT = "edition_price_text";
    private static final String BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTIONS = "should_show_subscriptions";

    private ProgressCircleView mProgressCircle;

    private String mFlurryFromWhere;
    /**
     * Read from preferences once per instance in the constructor; when false, every subscription
     * button keeps its default background.
     */
    private boolean mShouldUseCategorizedSubscriptions;
    /**
     * Replaced by the background task with the database list, then filtered in place to the valid
     * ids; buttons, alignment and description all read its filtered state.
     */
    private List<SubscriptionType> mSubscriptionTypes;
    private LayoutInflater mInflater;
    /**
     * The value -1 means no cover category was given, so isSubscriptionOfSelectedCategory falls
     * back to the selected-category preference.
     */
    private long mCategoryIdOfCover;
    /**
     * A non-null value shows the single-edition button with this price and picks the reader
     * description; null leaves the button as the layout defines it and picks the kiosk
     * description.
     */
    private String mEditionPriceText;
    /**
     * The default true holds for fragments created without arguments.
     */
    private boolean mShouldShowSubscriptionButtons = true;

    public PurchaseFragment() {
        mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
        mSubscriptionTypes = new ArrayList<>();
    }

    public static PurchaseFragment createForKiosk() {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "kiosk");
        fragment.setArguments(arguments);

        return fragment;
    }

    public static PurchaseFragment createForReader() {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "reader");
        fragment.setArguments(arguments);

        return fragment;
    }

    public static PurchaseFragment createForReaderWithPurchaseEditionButton(long categoryIdOfCover,
                                                                            String editionPriceText) {
        // createForReader has already set a Bundle, so getArguments returns it and the extra keys
        // go into that same Bundle before it is set again.
        PurchaseFragment fragment = createForReader();

        Bundle arguments = fragment.getArguments();
        arguments.putLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, categoryIdOfCover);
        arguments.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, editionPriceText);
        fragment.setArguments(arguments);

        return fragment;
    }

    public static PurchaseFragment createForReaderWithOnlyPurchaseEditionButton(String editionPriceText) {
        PurchaseFragment fragment = createForReader();

        Bundle arguments = fragment.getArguments();
        arguments.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, editionPriceText);
        // An explicit false is what hides the subscriptions; the other factories leave the key
        // absent, so the default true applies.
        arguments.putBoolean(BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTIONS, false);
        fragment.setArguments(arguments);

        return fragment;
    }

    //region Initialization
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        // With no arguments, as with the bare constructor, the fields keep their initial values:
        // null origin, category 0 rather than -1, null price and subscriptions shown.
        if (arguments != null) {
            mFlurryFromWhere = arguments.getString(BUNDLE_KEY_FLURRY_FROM_WHERE, "unknown");
            mCategoryIdOfCover = arguments.getLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, -1);
            mEditionPriceText = arguments.getString(BUNDLE_KEY_EDITION_PRICE_TEXT);
            mShouldShowSubscriptionButtons = arguments.getBoolean(BUNDLE_KEY_SHOULD_SHOW_SUBSCRIPTIONS, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = mInflater.inflate(R.layout.purchase_fragment_layout, container, false);
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        initProgressCircle(view);
        // The progress circle must be looked up first, because initSubscriptionButtonsIfNeeded
        // calls show on it.
        initPurchaseEditionButton(view);
        initSubscriptionButtonsIfNeeded(view);
    }

    private void initProgressCircle(View view) {
        mProgressCircle = (ProgressCircleView) view.findViewById(R.id.purchase_fragment_progress_circle);
    }

    private void initPurchaseEditionButton(View view) {
        if (mEditionPriceText != null) {
            Button button = (Button) view.findViewById(R.id.purchase_fragment_purchase_button);
            // The price text fills the purchase_edition format.
            button.setText(getString(R.string.purchase_edition, mEditionPriceText));
            button.setVisibility(View.VISIBLE);
        }
    }

    private void initSubscriptionButtonsIfNeeded(View view) {
        // The circle is shown in both branches. Without subscriptions it is dismissed at once, and
        // the description text, button alignment and PaymentFragment refresh never run.
        mProgressCircle.show();
        if (mShouldShowSubscriptionButtons) {
            initSubscriptionButtons(view);
        } else {
            mProgressCircle.dismiss();
        }
    }

    private void initSubscriptionButtons(@NonNull final View view) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<String>>(createGetValidSubscriptionIdsListener(view)) {
                                        @Override
                                        protected List<String> doInBackground(Void... params) {
                                            // Both the database read and the billing lookup run
                                            // inside doInBackground; the returned ids reach
                                            // onTaskFinished in the listener created below.
                                            mSubscriptionTypes = DatabaseHelper.getSubscriptionTypes();

                                            return InAppBillingHelper.getInstance().getValidSubscriptionIds(mSubscriptionTypes);
                                        }
                                    });
    }

    @NonNull
    private AutomatikInvokerTaskListener<List<String>> createGetValidSubscriptionIdsListener(final View view) {
        return new AutomatikInvokerTaskListener<List<String>>() {
            @Override
            public void onTaskFinished(List<String> validSubscriptionIds) {
                // The list is filtered before buttons are added, and both the alignment and the
                // description then test whether anything remained.
                mProgressCircle.dismiss();
                removeInvalidSubscriptionTypes(validSubscriptionIds);
                addButtonsForPurchasableSubscriptions(view);
                alignEditionButtonWidthIfNeeded(view);
                initDescriptionText(view);
                refreshCollapseView();
            }
        };
    }

    private void initDescriptionText(View view) {
        TextView descriptionTextView = (TextView) view.findViewById(R.id.purchase_fragment_subscription_description);
        descriptionTextView.setVisibility(View.VISIBLE);
        // An empty list after filtering selects the no-purchasable text. Otherwise the edition
        // price decides: none selects the kiosk description, present selects the reader one.
        int resID = mSubscriptionTypes.isEmpty() ? R.string.no_purchasable_subscriptions :
                (mEditionPriceText == null ? R.string.kiosk_subscriptions_description : R.string.reader_subscriptions_description);
        descriptionTextView.setText(resID);
    }

    private void refreshCollapseView() {
        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager gives null once the fragment is not attached, for example when the
        // task finishes after removal, and then nothing is refreshed.
        if (fragmentManager == null) {
            return;
        }

        List<Fragment> fragments = fragmentManager.getFragments();
        // Every PaymentFragment in the same manager is refreshed, not just the first one found;
        // null entries fail the instanceof test.
        for (Fragment fragment : fragments) {
            if (fragment instanceof PaymentFragment) {
                ((PaymentFragment) fragment).refreshCollapseViews();
            }
        }
    }

    private void alignEditionButtonWidthIfNeeded(View view) {
        Button button = (Button) view.findViewById(R.id.purchase_fragment_purchase_button);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // With at least one subscription left, the edition button's left and right edges are tied
        // to the subscription container so both share its width; the rules are added even if that
        // button is not visible.
        if (!mSubscriptionTypes.isEmpty() && layoutParams != null) {
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.purchase_fragment_subscription_container);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.purchase_fragment_subscription_container);
        }
    }

    private void removeInvalidSubscriptionTypes(List<String> validSubscriptionIds) {
        List<SubscriptionType> invalidSubscriptions = new ArrayList<>();
        for (SubscriptionType subscriptionType : mSubscriptionTypes) {
            boolean subscriptionIsInvalid = true;
            for (String subscriptionProductTypeId : validSubscriptionIds) {
                // The id compared depends on the store: Amazon ids on the Amazon app store, Google
                // ids elsewhere. Example: Google ids a, b and c checked against valid ids a and c
                // leaves only b marked invalid.
                String productId = Branding.isAmazonAppStore() ? subscriptionType.mAmazonProductId : subscriptionType.mGoogleProductId;
                if (subscriptionProductTypeId.equals(productId)) {
                    subscriptionIsInvalid = false;
                }
            }

            if (subscriptionIsInvalid) {
                invalidSubscriptions.add(subscriptionType);
            }
        }
        // Removal waits until after the loop because removing from the list while iterating it
        // would throw ConcurrentModificationException. An empty valid list removes every type.
        mSubscriptionTypes.removeAll(invalidSubscriptions);
    }

    private void addButtonsForPurchasableSubscriptions(View view) {
        LinearLayout subscriptionButtonContainer = (LinearLayout) view.findViewById(R.id.purchase_fragment_subscription_container);
        for (SubscriptionType subscriptionType : mSubscriptionTypes) {
            // Inflated with a null parent, so the layout_ attributes on the button's root are
            // ignored; that is why setSubscriptionButtonLayoutParams sets width, height and
            // margins in code.
            Button button = (Button) mInflater.inflate(R.layout.subscription_button, null);
            setSubscriptionButtonLayoutParams(button);
            setSubscriptionButtonOnClickListener(button, subscriptionType);

            String purchaseButtonText = getSubscriptionPurchaseButtonText(subscriptionType);
            button.setText(purchaseButtonText);

            handleSubscriptionButtonBackground(button, subscriptionType);
            subscriptionButtonContainer.addView(button);
        }
    }

    private void setSubscriptionButtonLayoutParams(Button button) {
        // 3 dp converted to pixels and truncated: density 2.0 gives 6 px, and density 1.5 gives
        // 4.5, cut to 4.
        int marginSmall = (int) (3 * PMXApplication.getDisplayMetrics().density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(marginSmall, marginSmall, marginSmall, marginSmall);
        button.setLayoutParams(layoutParams);
    }

    private void setSubscriptionButtonOnClickListener(Button button, final SubscriptionType subscriptionType) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppBillingHelper.getInstance().purchaseSubscriptionIfNetwork(subscriptionType, getActivity());
                // Logged on every click, right after the purchase call, whatever that call did.
                FlurryHelper.logPurchaseSubscriptionEvent(subscriptionType, mFlurryFromWhere);
            }
        });
    }

    @NonNull
    private String getSubscriptionPurchaseButtonText(SubscriptionType subscriptionType) {
        StringBuilder buttonText = new StringBuilder(1024);
        // Builds "title | duration | price"; 1024 is only the builder's initial capacity.
        buttonText.append(subscriptionType.mTitle).append(" | ");
        buttonText.append(getDurationText(subscriptionType)).append(" | ");

        String formattedPrice = tryGetFormattedPrice(subscriptionType);
        buttonText.append(formattedPrice);

        return buttonText.toString();
    }

    private String getDurationText(SubscriptionType subscriptionType) {
        if (Utils.equals(subscriptionType.mDurationUnit, "months")) {
            // getString needs an attached fragment, so a detached one gets "n.a." instead. Any
            // unit other than "months" counts as yearly.
            return isAdded() ? getString(R.string.monthly) : "n.a.";
        } else {
            return isAdded() ? getString(R.string.yearly) : "n.a.";
        }
    }

    private String tryGetFormattedPrice(SubscriptionType subscriptionType) {
        String formattedPrice;
        try {
            formattedPrice = Utils.formatPrice(subscriptionType.mPrice, subscriptionType.mCurrency);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: tryGetFormattedPrice ::" + e.getMessage());
            // A price that cannot be formatted shows "n.a." on its button instead of breaking the
            // whole list.
            formattedPrice = "n.a.";
        }
        return formattedPrice;
    }

    private void handleSubscriptionButtonBackground(Button button, SubscriptionType subscriptionType) {
        // Only with categorized subscriptions on does a button for another category get the
        // rounded selector background; buttons of the selected category keep the layout's own
        // background.
        if (mShouldUseCategorizedSubscriptions && !isSubscriptionOfSelectedCategory(subscriptionType)) {
            button.setBackgroundResource(R.drawable.button_rounded_selector);
        }
    }

    private boolean isSubscriptionOfSelectedCategory(SubscriptionType subscriptionType) {
        // Example: cover category 5 against a subscription listing categories 3 and 5 matches.
        // Without a cover category (-1), the stored selected category is used, and CATEGORY_ID_ALL
        // matches any subscription.
        long categoryId = mCategoryIdOfCover == -1 ? PreferencesHelper.getSelectedCategoryId() : mCategoryIdOfCover;
        return categoryId == DatabaseHelper.CATEGORY_ID_ALL || subscriptionType.getCategoryIds().contains(categoryId);
    }
    //endregion
}
