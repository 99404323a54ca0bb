/*
 * Base for fragments that keeps the host activity as mContext from onAttach and wraps Toaster so
 * each toast is dropped while the fragment is not added, as when a network callback arrives after
 * removal.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.zaltafen.pmx_client.utils.Toaster;

public class BaseFragment extends Fragment {
    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Nothing here clears mContext on detach, so subclasses can still reach resources through
        // it afterwards.
        mContext = activity;
    }

    protected void toastLong(String message) {
        if (isAdded()) {
            Toaster.toastLong(message);
        }
    }

    protected void toastLong(int resID) {
        if (isAdded()) {
            Toaster.toastLong(resID);
        }
    }

    protected void toastShort(String message) {
        if (isAdded()) {
            Toaster.toastShort(message);
        }
    }

    protected void toastShort(int resID) {
        if (isAdded()) {
            Toaster.toastShort(resID);
        }
    }
}
