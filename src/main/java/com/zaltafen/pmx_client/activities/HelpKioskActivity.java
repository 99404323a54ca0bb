/*
 * Shows the kiosk help layout and, once in onCreate, hides each help section whose Branding flag
 * is off. Each section id is paired with a flag key, and Branding turns the flag, or the AND of
 * two flags, into a View visibility constant. onClickCloseHelp only finishes the screen.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Help screen of the kiosk. Each section is visible only when its feature is enabled in
 * branding; a tap anywhere closes it.
 */
public class HelpKioskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_kiosk);
        applyBrandingSettings();
    }

    private void applyBrandingSettings() {
        // Flags are read only at creation, so a Branding change while the help screen is open does
        // not update it.
        setVisibility(R.id.help_kiosk_search, Branding.getVisibilityForBoolean("search_enabled"));
        setVisibility(R.id.help_kiosk_filter, Branding.getVisibilityForBoolean("filter_menu_enabled"));
        // Bookmarks and deletion are reached through the filter menu, so they need it too.
        setVisibility(R.id.help_kiosk_bookmarks,
                Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
        setVisibility(R.id.help_kiosk_deletion,
                Branding.getVisibilityForBooleanAnd("deletion_mode_enabled", "filter_menu_enabled"));
        setVisibility(R.id.help_kiosk_sharing, Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(R.id.help_kiosk_signing, Branding.getVisibilityForBoolean("sign_in_enabled"));
        setVisibility(R.id.help_kiosk_voucher, Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(R.id.help_kiosk_subscription, Branding.getVisibilityForBoolean("in_app_purchase_enabled"));
    }

    /**
     * findViewById returns null for an id that is not in activity_help_kiosk, so every id passed
     * here must exist in that layout or this call throws a NullPointerException.
     */
    private void setVisibility(int viewId, int visibility) {
        findViewById(viewId).setVisibility(visibility);
    }

    public void onClickCloseHelp(View view) {
        finish();
    }
}
