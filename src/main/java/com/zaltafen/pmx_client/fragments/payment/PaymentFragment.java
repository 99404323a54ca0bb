/*
 * Builds the payment page from branding flags. Each section has a header, a container and a
 * branding key at the same index of HEADER_IDS, CONTAINER_IDS and BRANDING_KEYS. A disabled key
 * hides the section's header and keeps its fragment from being added. mExpandedSection holds the
 * index of the open section, or -1, and refreshCollapseViews turns it into header selection and
 * container visibility. Section fragments are added in onViewCreated and removed again in
 * onDestroyView when the page itself is removed.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's payment page, shown after the last page of a preview. It holds three collapsible
 * sections, purchase, voucher and login, of which one is expanded at a time.
 * The section fragments are added to this fragment's own FragmentManager, where PurchaseFragment
 * looks for this fragment to call refreshCollapseViews once its buttons are loaded.
 */
public class PaymentFragment extends BaseFragment {
    private static final String LOG_TAG = PaymentFragment.class.getSimpleName();
    private static final String BUNDLE_KEY_EDITION_ID = "edition_id";
    private static final String BUNDLE_KEY_TITLE_RES_ID = "title_res_id";
    private static final String TAG_PURCHASE = "payment_purchase";
    private static final String TAG_VOUCHER = "payment_voucher";
    private static final String TAG_LOGIN = "payment_login";

    /**
     * The arrays are indexed by section: 0 purchase, 1 voucher, 2 login. Their lengths must stay
     * equal, because the loops use one array's length to index the others.
     */
    private static final int[] HEADER_IDS = {R.id.payment_fragment_purchase_header,
            R.id.payment_fragment_voucher_header, R.id.payment_fragment_login_header};
    private static final int[] CONTAINER_IDS = {R.id.payment_fragment_purchase_container,
            R.id.payment_fragment_voucher_container, R.id.payment_fragment_login_container};
    private static final String[] BRANDING_KEYS = {"in_app_purchase_enabled", "voucher_enabled", "sign_in_enabled"};

    /**
     * mEditionId is read from the arguments in onCreate and is 0 when the argument is absent.
     */
    private long mEditionId;
    private int mTitleResId;
    /**
     * This is -1 when all sections are collapsed. It is not saved, and initViews sets it again
     * from the branding flags for every new view.
     */
    private int mExpandedSection;
    private View mLayout;
    /**
     * Holds only the fragments this instance added, so onDestroyView removes exactly those.
     */
    private final List<Fragment> mSectionFragments = new ArrayList<Fragment>();

    /**
     * @param editionId  edition whose cover gives the price and category of the edition button
     * @param titleResId string resource shown as the page title
     */
    public static PaymentFragment newInstance(long editionId, int titleResId) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(BUNDLE_KEY_EDITION_ID, editionId);
        arguments.putInt(BUNDLE_KEY_TITLE_RES_ID, titleResId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mEditionId = arguments.getLong(BUNDLE_KEY_EDITION_ID);
        // Falls back to the general payment page text when no title argument was given.
        mTitleResId = arguments.getInt(BUNDLE_KEY_TITLE_RES_ID, R.string.paymentpage_text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.payment_fragment, container, false);
        initViews();

        return mLayout;
    }

    private void initViews() {
        setTitle(mTitleResId);
        for (int i = 0; i < HEADER_IDS.length; i++) {
            initSection(i);
        }
        // The first enabled section starts expanded.
        mExpandedSection = -1;
        // The loop stops at the first enabled key. Example: purchase off, voucher on and login on
        // give 1. All three off leave -1, so every container stays hidden.
        for (int i = 0; i < BRANDING_KEYS.length && mExpandedSection == -1; i++) {
            if (Branding.getBoolean(BRANDING_KEYS[i])) {
                mExpandedSection = i;
            }
        }
        refreshCollapseViews();
    }

    private void initSection(final int section) {
        // A disabled section's header is hidden, so its listener cannot fire, and
        // refreshCollapseViews checks the flag again as well.
        int visibility = Branding.getVisibilityForBoolean(BRANDING_KEYS[section]);
        View header = mLayout.findViewById(HEADER_IDS[section]);
        header.setVisibility(visibility);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the expanded section collapses it; any other tap expands that section.
                mExpandedSection = mExpandedSection == section ? -1 : section;
                refreshCollapseViews();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView, so the section containers already exist in mLayout.
        addSectionFragments();
    }

    /**
     * Section fragments left in the manager by an earlier instance (restored after recreation)
     * have no container any more, so they are replaced by new ones.
     */
    private void addSectionFragments() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().setAllowOptimization(true);
        // Stale fragments are removed in the same transaction that adds the new ones, so a tag
        // never names two fragments after the commit.
        removeSectionFragments(fragmentManager, transaction);

        if (Branding.getBoolean(BRANDING_KEYS[0])) {
            addSectionFragment(transaction, R.id.payment_fragment_purchase_container, createPurchaseFragment(), TAG_PURCHASE);
        }
        if (Branding.getBoolean(BRANDING_KEYS[1])) {
            addSectionFragment(transaction, R.id.payment_fragment_voucher_container, VoucherFragment.createForReader(), TAG_VOUCHER);
        }
        if (Branding.getBoolean(BRANDING_KEYS[2])) {
            addSectionFragment(transaction, R.id.payment_fragment_login_container, LoginFragment.createWithoutRegisterButton(), TAG_LOGIN);
        }
        // commitAllowingStateLoss does not throw when state has already been saved. Every new view
        // adds fresh sections in any case.
        transaction.commitAllowingStateLoss();
    }

    private void addSectionFragment(FragmentTransaction transaction, int containerId, Fragment fragment, String tag) {
        transaction.add(containerId, fragment, tag);
        // The fragment is recorded for removal in onDestroyView.
        mSectionFragments.add(fragment);
    }

    private void removeSectionFragments(FragmentManager fragmentManager, FragmentTransaction transaction) {
        for (String tag : new String[]{TAG_PURCHASE, TAG_VOUCHER, TAG_LOGIN}) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
    }

    /**
     * Without a stored cover only the subscriptions are offered. Without subscription types only
     * the edition button is shown.
     */
    private PurchaseFragment createPurchaseFragment() {
        Cover cover;
        try {
            cover = DatabaseHelper.getCover(mEditionId);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: createPurchaseFragment ::" + e.getMessage());
            return PurchaseFragment.createForReader();
        }

        String editionPriceText = getEditionPriceText(cover);
        // With subscription types present, the cover's category id is passed along with the price
        // text.
        if (DatabaseHelper.getSubscriptionTypes().isEmpty()) {
            return PurchaseFragment.createForReaderWithOnlyPurchaseEditionButton(editionPriceText);
        }
        return PurchaseFragment.createForReaderWithPurchaseEditionButton(cover.mCategoryId, editionPriceText);
    }

    private String getEditionPriceText(Cover cover) {
        try {
            // A price that formatPrice rejects shows the fixed text n.a., and the section is still
            // built.
            return Utils.formatPrice(cover.mPrice, cover.mCurrency);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: getEditionPriceText ::" + e.getMessage());
            return "n.a.";
        }
    }

    /**
     * The section fragments live in the same manager as this page, so they are removed with it
     * when the pager drops the page. On activity destruction the manager removes them itself.
     * Their add may still be pending then; both transactions allow optimization, so the pending
     * add and this remove cancel out instead of the add failing for the missing containers.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The removal runs only when this page itself is being removed; otherwise the sections are
        // left in the manager.
        if (isRemoving()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction().setAllowOptimization(true);
            for (Fragment fragment : mSectionFragments) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        // The list is cleared in every case, so a later view of this instance starts with an empty
        // list.
        mSectionFragments.clear();
        mLayout = null;
    }

    public void setTitle(int titleResId) {
        // The id is kept, so a title set before the view exists is applied later by initViews.
        mTitleResId = titleResId;
        if (mLayout != null) {
            ((TextView) mLayout.findViewById(R.id.payment_fragment_title)).setText(titleResId);
        }
    }

    /**
     * Shows the content of the expanded section and hides the others, and marks the expanded
     * header as selected. Called again when a section's content changed size.
     */
    public void refreshCollapseViews() {
        if (mLayout == null) {
            return;
        }

        for (int i = 0; i < CONTAINER_IDS.length; i++) {
            // A section whose flag is off stays collapsed even when its index is stored.
            boolean isExpanded = i == mExpandedSection && Branding.getBoolean(BRANDING_KEYS[i]);
            mLayout.findViewById(HEADER_IDS[i]).setSelected(isExpanded);
            mLayout.findViewById(CONTAINER_IDS[i]).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        }
        // The explicit relayout re-measures a container whose content changed size even when its
        // visibility did not change.
        mLayout.requestLayout();
    }
}
