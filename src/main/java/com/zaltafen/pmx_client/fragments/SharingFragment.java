/*
 * Shows the sharing panel, with a list of special-interest links and Facebook and email buttons
 * whose visibility comes from Branding flags. Clicks arrive as Otto bus events, which this
 * fragment receives only while registered between onResume and onPause. A Facebook event triggers
 * the inherited share dialog, and a special-interest event opens its URI in an external browser.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.squareup.otto.Subscribe;

public class SharingFragment extends ShareFacebookFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume runs first, so the inherited Facebook helper is resumed before any event
        // can arrive.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sharing_fragment_layout, container, false);
        initViews(view);
        applyBrandingSettings(view);
        return view;
    }

    /**
     * The special interests are read from the database each time the view is created.
     */
    private void initViews(View view) {
        ((ListView) view.findViewById(R.id.special_interests_list))
                .setAdapter(new ToolbarSpecialInterestsAdapter(DatabaseHelper.getSpecialInterests()));
    }

    private void applyBrandingSettings(View view) {
        setVisibility(view.findViewById(R.id.sharing_container), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(view.findViewById(R.id.sharing_fragment_email_button), Branding.getVisibilityForBoolean("sharing_email_enabled"));
        setVisibility(view.findViewById(R.id.sharing_fragment_facebook_button), Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Subscribe
    public void onClickFacebookSharing(FacebookShareEvent event) {
        trySendFacebookShareIntent();
    }

    private void trySendFacebookShareIntent() {
        try {
            postOnFacebookWall();
            // The analytics event is logged whenever no exception is thrown, including when
            // postOnFacebookWall returns without showing a dialog because the fragment is not
            // added.
            FlurryHelper.logEvent("share_facebook", "kiosk");
        } catch (FacebookException e) {
            // Any FacebookException from building or presenting the share dialog is reported to
            // the user as the Facebook app not being installed.
            toastLong(R.string.toast_facebook_not_installed);
        }
    }

    @Subscribe
    public void onClickSpecialInterest(SpecialInterestEvent event) {
        Utils.openExternalBrowser(mContext, event.mUri);
    }
}
