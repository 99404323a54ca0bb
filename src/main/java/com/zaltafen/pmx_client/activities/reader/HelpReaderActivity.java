/*
 * Shows the reader help screen and hides each help section whose feature is turned off in the
 * branding settings; the bookmarks section depends on two branding keys and the gallery, search
 * and sharing sections on one key each, while the close button only finishes the activity.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class HelpReaderActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyScreenOrientation(this);
        setContentView(R.layout.help_reader_layout);
        applyBrandingSettings();
    }

    private void applyBrandingSettings() {
        // The visibility values come straight from Branding and are applied as given, so the
        // branding helpers alone decide between the shown and hidden states.
        setVisibility(findViewById(R.id.help_reader_bookmarks), Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
        setVisibility(findViewById(R.id.help_reader_image_gallery), Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
        setVisibility(findViewById(R.id.help_reader_search), Branding.getVisibilityForBoolean("search_enabled"));
        setVisibility(findViewById(R.id.help_reader_sharing), Branding.getVisibilityForBoolean("sharing_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }
    
    public void onClickCloseHelp(View v) {
        finish();
    }
}
