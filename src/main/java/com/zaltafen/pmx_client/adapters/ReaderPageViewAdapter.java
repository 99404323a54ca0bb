/*
 * Turns an edition into the reader's pager items and appends a payment item for preview editions.
 * Each item is a pair of left and right pages that setEdition builds from the device orientation
 * at the time of the call. getItem makes a PageFragment for a pair, or a PaymentFragment for the
 * position past the last pair. refreshEdition rebuilds the pairs and makes the pager drop every
 * live fragment, while other data changes keep fragments and only retitle the payment fragment.
 * setPrimaryItem records the fragment on screen for getCurrentFragment.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.payment.PaymentFragment;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the reader: one page per item in portrait; in landscape the first page alone and then
 * spreads of two pages. A preview edition ends with the payment page. Without an edition it is
 * empty.
 */
public class ReaderPageViewAdapter extends FragmentStatePagerAdapter {

    private Edition mEdition;
    /**
     * Each item holds a left and a right slot, and a null slot is an empty half. Portrait items
     * fill only the left slot.
     */
    private final List<Page[]> mItems = new ArrayList<Page[]>();
    private OnInteractionChangedListener mInteractionListener;
    private Fragment mCurrentFragment;
    private int mPaymentTitleResId = R.string.paymentpage_text;
    private boolean mIsEditionRefreshed;

    public ReaderPageViewAdapter(FragmentManager fragmentManager, Context context, Edition edition) {
        super(fragmentManager);
        setEdition(edition);
    }

    private void setEdition(Edition edition) {
        mEdition = edition;
        mItems.clear();
        if (edition == null) {
            return;
        }

        List<Page> pages = edition.getPages();
        // The layout follows the orientation at this call; items are rebuilt for another
        // orientation only when setEdition runs again through refreshEdition.
        if (Utils.isDeviceInPortrait()) {
            for (Page page : pages) {
                mItems.add(new Page[]{page, null});
            }
        } else if (!pages.isEmpty()) {
            // The first page is the right half of its spread, with the left half left empty.
            mItems.add(new Page[]{null, pages.get(0)});
            // Example: five pages give [null,p0], [p1,p2], [p3,p4]; six pages also add [p5,null],
            // a last spread with an empty right half.
            for (int i = 1; i < pages.size(); i += 2) {
                mItems.add(new Page[]{pages.get(i), i + 1 < pages.size() ? pages.get(i + 1) : null});
            }
        }
    }

    /**
     * Rebuilds every item from the new edition.
     */
    public void refreshEdition(Edition edition) {
        setEdition(edition);
        // The flag is true only while notifyDataSetChanged runs, and the pager calls
        // getItemPosition for each live fragment during that call. Every fragment then reports
        // POSITION_NONE, so all of them are destroyed and rebuilt from the new items.
        mIsEditionRefreshed = true;
        notifyDataSetChanged();
        mIsEditionRefreshed = false;
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mInteractionListener = listener;
    }

    /**
     * Takes effect on the payment page with the next notifyDataSetChanged.
     */
    public void setPaymentPageTitle(int titleResId) {
        mPaymentTitleResId = titleResId;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past the last item exist only for a preview edition, where getCount adds one;
        // mEdition is then not null.
        if (position >= mItems.size()) {
            return PaymentFragment.newInstance(mEdition.mId, mPaymentTitleResId);
        }

        Page[] item = mItems.get(position);
        PageFragment fragment = PageFragment.newInstance(item[0], item[1]);
        // The listener is handed over only at creation, so a listener set later reaches only
        // fragments made afterwards.
        fragment.setOnInteractionChangedListener(mInteractionListener);
        return fragment;
    }

    @Override
    public int getCount() {
        if (mEdition == null) {
            return 0;
        }
        return mEdition.mIsPreview ? mItems.size() + 1 : mItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (mIsEditionRefreshed) {
            return POSITION_NONE;
        }
        // Outside a refresh, fragments stay in place. This call is how a title from
        // setPaymentPageTitle reaches an existing payment fragment.
        if (object instanceof PaymentFragment) {
            ((PaymentFragment) object).setTitle(mPaymentTitleResId);
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The cast holds because getItem returns only fragments.
        mCurrentFragment = (Fragment) object;
    }

    /**
     * The shown item if it is of the given class, else null.
     */
    public <T extends Fragment> T getCurrentFragment(Class<T> fragmentClass) {
        // Before the pager has shown any item, mCurrentFragment is null and so is the result.
        return fragmentClass.isInstance(mCurrentFragment) ? fragmentClass.cast(mCurrentFragment) : null;
    }
}
