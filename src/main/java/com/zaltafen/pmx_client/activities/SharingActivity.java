/*
 * Hosts SharingFragment and takes the clicks of its share buttons. Facebook sharing is handed to
 * the fragment as a FacebookShareEvent on the event bus. Mail sharing first checks for a mail app,
 * then builds an HTML ACTION_SEND intent with the app name in the subject and the store url in the
 * text, shows a chooser and logs the share to Flurry.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SharingFragment;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;

/**
 * The kiosk's sharing dialog: share buttons for mail and Facebook and the special interests.
 * The buttons call the onClick handlers below from the layout.
 */
public class SharingActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new SharingFragment());
    }

    /**
     * SharingFragment listens for the event and opens the Facebook share dialog.
     */
    public void onClickShareFacebook(View v) {
        // The activity does nothing else here; without a registered subscriber nothing visible
        // happens.
        EventBusProvider.getInstance().post(new FacebookShareEvent());
    }

    public void onClickShareMail(View v) {
        // Checked first so that a missing mail app gives a toast instead of an empty chooser; the
        // early return also skips the Flurry event.
        if (!Utils.isMailClientInstalled(this)) {
            Toaster.toastLong(R.string.toast_no_email_app);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(Utils.MIME_TEXT_HTML);
        // The app name fills the subject's format argument; the store url on the next line fills
        // the text's.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_mail_subject, getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_mail_text, Utils.getStoreUrl()));
        // A chooser is always shown, even when only one mail app matches.
        startActivity(Intent.createChooser(intent, getString(R.string.share_mail_chooser_title)));
        // Logged once the chooser is opened, whether or not a mail is actually sent.
        FlurryHelper.logEvent("share_email", "kiosk");
    }
}
