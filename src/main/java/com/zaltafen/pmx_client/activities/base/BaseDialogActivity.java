/*
 * Base of the kiosk's dialog screens. onCreate removes the window title, inflates the base layout
 * and fills the header from the intent extras. A subclass must call super.onCreate first and only
 * then replaceFragment, because the fragment container exists only after setContentView here. The
 * progress dialog methods match those of the other base classes.
 */
package com.zaltafen.pmx_client.activities.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.IconView;

/**
 * Base of the screens shown as dialogs over the kiosk. A header shows the title and text icon the
 * caller passed as the extras "dialog_header_title" and "dialog_header_icon"; below it, subclasses
 * put their content with replaceFragment.
 */
public class BaseDialogActivity extends FragmentActivity {
    /**
     * A missing extra gives null, which the header shows as empty text; the same holds for the
     * icon extra.
     */
    public static final String INTENT_KEY_HEADER_TITLE = "dialog_header_title";
    public static final String INTENT_KEY_HEADER_ICON = "dialog_header_icon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header replaces the window title, so the feature must be requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Provides base_dialog_fragment_container, which replaceFragment uses; calling
        // replaceFragment before this point would find no container.
        setContentView(R.layout.base_dialog_activity);
        initHeader();
    }

    private void initHeader() {
        TextView title = (TextView) findViewById(R.id.base_dialog_header_title);
        title.setText(getIntent().getStringExtra(INTENT_KEY_HEADER_TITLE));
        IconView icon = (IconView) findViewById(R.id.base_dialog_header_icon);
        // The icon extra is set as the IconView's text.
        icon.setText(getIntent().getStringExtra(INTENT_KEY_HEADER_ICON));
    }

    /**
     * Puts the fragment into the content container, replacing the one shown before.
     */
    protected void replaceFragment(Fragment fragment) {
        // commit is asynchronous, so the fragment's view is created after the caller's onCreate
        // returns; no back-stack entry is added, so Back closes the dialog instead of showing the
        // replaced fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.base_dialog_fragment_container, fragment).commit();
    }

    /**
     * Shows the app's non-cancelable "please wait" dialog over this activity.
     */
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }
}
