/*
 * Hosts the magazine reader for one cover, which the intent passes as JSON. A reader fragment and
 * a toolbar fragment are filled with the same edition once it loads from the database; the toolbar
 * sits in a sliding menu on the right. While the activity is resumed, the edition download runs
 * with persisting enabled and the activity listens on the event bus for purchase, voucher, user,
 * bookmark and special-interest events; pausing undoes both. Toolbar taps become bus events that
 * carry the edition id, and most actions plus the reader's opening and closing are logged to
 * Flurry. Without a parsable cover the activity finishes during onCreate.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.ReaderFragment;
import com.zaltafen.pmx_client.fragments.ReaderToolbarFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class ReaderActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenedListener,
        SlidingMenu.OnClosedListener {

    public static final String INTENT_KEY_PAGE_INDEX = "page_index";
    public static final String INTENT_KEY_SEARCH_RESULT = "search_result";
    public static final String INTENT_KEY_COVER = "cover";

    private static final String LOG_TAG = ReaderActivity.class.getSimpleName();
    private Cover mCover;
    private SlidingMenu mSlidingMenu;
    private ReaderFragment mReaderFragment;
    private ReaderToolbarFragment mToolbarFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initIntentExtras sets mCover, which every following step reads, the layout's fragments
        // included. Without a cover it calls finish(), and onCreate stops there.
        initIntentExtras();
        if (mCover == null) {
            return;
        }
        UiUtils.applyScreenOrientation(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.magazin_reader_activity);
        setBehindContentView(R.layout.reader_fragment);

        initSlidingMenu();
        tryInitReaderFragment();
        handleOpenHelp();
    }

    private void initIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras mCover stays null, and onCreate checks that to stop.
        if (extras == null) {
            finish();
        } else {
            String coverAsString = extras.getString(INTENT_KEY_COVER);
            // If the parse yields null, finishIfCoverNull ends the activity and the open event is
            // not logged.
            mCover = GsonHelper.parseCoverFromJson(coverAsString);
            finishIfCoverNull();
            if (mCover != null) {
                logFlurryEventOpenReader();
            }
        }
    }

    private void finishIfCoverNull() {
        if (mCover == null) {
            finish();
        }
    }

    private void logFlurryEventOpenReader() {
        Map<String, String> params = FlurryHelper.getReaderParams(mCover);
        // uniqueReader is true when nothing exists yet at the edition's path on disk; the timed
        // event started here is ended in finish.
        params.put("uniqueReader", String.valueOf(!FileHelper.isExisting(FileHelper
                .getPathToEdition(mCover.mEditionId))));
        FlurryHelper.logTimedEvent("edition_open_reader", params);
    }

    private void initSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        // TOUCHMODE_NONE keeps swipes on the content from opening the menu, so it opens only
        // through toggle calls such as those in onClickOpenMenuSlider and onClickToolbarPayment;
        // this activity receives the open and close callbacks.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mSlidingMenu.setMenu(R.layout.reader_toolbar_fragment);
        mSlidingMenu.setOnOpenedListener(this);
        mSlidingMenu.setOnClosedListener(this);
    }

    private void tryInitReaderFragment() {
        try {
            initReaderFragments();
        } catch (EditionNotFoundException e) {
            // A missing edition is only logged as a warning, and the activity stays open.
            Log.w(LOG_TAG, ":: tryInitReaderFragment ::" + e.getMessage());
        }
    }

    private void initReaderFragments() throws EditionNotFoundException {
        // Both fragments are found by id, so the layouts that hold them must already be in place;
        // onCreate calls this only after the content view, the behind view and the menu are set.
        mReaderFragment = (ReaderFragment) getSupportFragmentManager().findFragmentById(
                R.id.reader_fragment);
        mToolbarFragment = (ReaderToolbarFragment) getSupportFragmentManager().findFragmentById(
                R.id.reader_toolbar_fragment);
        setEditionToFragmentsAsync();
    }

    private void setEditionToFragmentsAsync() {
        AsyncDatabaseHelper.getEdition(mCover.mEditionId,
                new AutomatikInvokerTaskListener<Edition>() {

                    @Override
                    public void onTaskFinished(Edition edition) {
                        // A null edition leaves both fragments without data and leaves the
                        // progress container as it is.
                        if (edition != null) {
                            mReaderFragment.setEditionAndRefreshViewPager(edition);
                            mToolbarFragment.setEdition(edition);
                            handleHideProgressContainer();
                        }
                    }
                });
    }

    private void handleHideProgressContainer() {
        // The progress container is hidden here only if the reader's ViewPager is already set up;
        // otherwise it stays visible at this point.
        if (mReaderFragment.isViewPagerInitialized()) {
            hideReaderProgessBar();
        }
    }

    private void handleOpenHelp() {
        // Help opens automatically only once, because the first-open flag is set right after it
        // starts. While help_enabled is off the flag stays unset, so help still opens on the first
        // reader start after the flag is switched on.
        if (!PreferencesHelper.isReaderOpenedInitial() && Branding.getBoolean("help_enabled")) {
            startActivity(new Intent(this, HelpReaderActivity.class));
            PreferencesHelper.setReaderOpenedInitial();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The download is started on every resume, not only the first, and again after each
        // successful purchase, voucher code or user request, so repeated calls during a running
        // download are left to DownloadManager.
        startEditionDownload();
        // Registering here and unregistering in onPause means the @Subscribe handlers run only
        // while the activity is resumed.
        EventBusProvider.getInstance().register(this);
    }

    private void startEditionDownload() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Persisting is switched on while the reader is in the foreground and switched off again
        // in handlePauseForDownloadManager.
        downloadManager.setPersistingEnabled(true);
        downloadManager.startEditionDownloadAsyncIfNetwork(mCover);
    }

    public void hideReaderProgessBar() {
        findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
    }

    public void loadBitmap(PageFragment pageFragment) {
        // mReaderFragment is still null when onCreate stopped early for a missing cover, and the
        // call is skipped then.
        if (mReaderFragment != null) {
            mReaderFragment.loadBitmap(pageFragment, 2, true);
        }
    }

    public void onClickOpenMenuSlider(View v) {
        // The same tap closes an open menu, and reader_show_navigation is logged in both cases.
        mSlidingMenu.toggle(true);
        FlurryHelper.logReaderEvent("reader_show_navigation", mCover);

    }

    public void onClickDownloadPage(View v) {
        mReaderFragment.startCurrentPageDownload();
    }

    public void onClickPageBookmarked(View v) {
        mReaderFragment.tryTogglePageBookmarkedAsync();
    }

    public void onClickToolbarSearch(View v) {
        // A tap on the tab that is already selected posts nothing; the same check guards the
        // bookmarks, gallery, pages and sharing tabs below.
        if (!v.isSelected()) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarSearchEvent(v, mCover.mEditionId));
            FlurryHelper.logEvent("show_search", "reader");
        }
    }

    public void onClickToolbarBookmarks(View v) {
        if (!v.isSelected()) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarBookmarksEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarGallery(View v) {
        if (!v.isSelected()) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarImageGalleryEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarPages(View v) {
        if (!v.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarPagesEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarSharing(View v) {
        if (!v.isSelected()) {
            EventBusProvider.getInstance().post(
                    new OnClickToolbarSharingEvent(v, mCover.mEditionId));
        }
    }

    public void onClickToolbarHelp(View v) {
        startActivity(new Intent(this, HelpReaderActivity.class));
        FlurryHelper.logEvent("show_help", "reader");
    }

    public void onClickToolbarHome(View v) {
        finish();
    }

    public void onClickShareFacebook(View v) {
        EventBusProvider.getInstance().post(new FacebookShareEvent());
    }

    public void onClickShareMail(View v) {
        ActivityLauncher.launchMailForEditionSharing(this, mCover.mTitle);
        FlurryHelper.logEvent("share_email", "reader");
    }

    public void onClickShareAll(View v) {
        ActivityLauncher.launchEditionSharing(this, mCover.mTitle);
        FlurryHelper.logEvent("share_all", "reader");
    }

    public void onClickPurchaseEdition(View v) {
        InAppBillingHelper.getInstance().purchaseCoverIfNetwork(mCover, this);
        // The tap is logged whether or not a purchase gets under way.
        FlurryHelper.logReaderEvent("tap_purchase", mCover);
    }

    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
        Toaster.toastLong(R.string.toast_purchase_success);
        startEditionDownload();
        handleLogFlurryPurchaseSuccess(event);
    }

    private void handleLogFlurryPurchaseSuccess(PurchaseSuccessEvent event) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("inAppBillingReceipt", event.mReceiptJson);
        // COVER purchases log transaction_purchase_complete and every other PurchaseType is logged
        // as a subscription, each with the receipt JSON as its only parameter.
        if (event.mType == PurchaseType.COVER) {
            FlurryHelper.logEvent("transaction_purchase_complete", params);
        } else {
            FlurryHelper.logEvent("transaction_subscription_complete", params);
        }
    }

    @Subscribe
    public void onPurchaseFailed(PurchaseFailedEvent event) {
        Toaster.toastLong(R.string.toast_product_invalid);
    }

    @Subscribe
    public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
        UiUtils.dismissKeyboard(this);
        startEditionDownload();
        FlurryHelper.logEvent("transaction_voucher_code_complete", "reader");
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        UiUtils.dismissKeyboard(this);
        startEditionDownload();
    }

    public void onClickBackToKiosk(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Every activity result is passed to the billing helper along with its request code;
            // an ApiNotInitializedException is shown as a long toast instead of propagating.
            InAppBillingHelper.getInstance().handleGooglePurchaseIntent(requestCode, resultCode,
                    data);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
        // mSelectedAdapterType is a static field, so it outlives this activity; it is reset to
        // PAGE on every pause.
        ReaderToolbarFragment.mSelectedAdapterType = ToolbarAdapterType.PAGE;
        handlePauseForDownloadManager();
    }

    private void handlePauseForDownloadManager() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Pausing cancels a running edition update and turns persisting off, undoing what
        // startEditionDownload set up in onResume.
        downloadManager.cancelEditionUpdaterIfRunning();
        downloadManager.setPersistingEnabled(false);
    }

    @Override
    public void finish() {
        // finish can run from initIntentExtras before any cover exists, so both timed events are
        // ended every time, but the close event needs a cover.
        super.finish();
        FlurryHelper.endTimedEvent("reader_show_page");
        FlurryHelper.endTimedEvent("edition_open_reader");
        if (mCover != null) {
            FlurryHelper.logReaderEvent("edition_close_reader", mCover);
        }
    }

    /**
     * Does not call super, so the framework's default saving of view and fragment state is skipped
     * and nothing is put in the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onOpened() {
        // Opening the menu posts a ScrollToPageEvent for other subscribers and turns the grip
        // arrow to the right; onClosed turns it back.
        EventBusProvider.getInstance().post(new ScrollToPageEvent());
        setSliderGripArrowToRight();
    }

    private void setSliderGripArrowToRight() {
        IconView gripView = (IconView) findViewById(R.id.slider_grip_button);
        gripView.setText(R.string.icon_arrow_right);
    }

    @Override
    public void onClosed() {
        setSliderGripArrowToLeft();
        // The toolbar fragment is null-checked because it is only set once initReaderFragments has
        // run.
        if (mToolbarFragment != null) {
            mToolbarFragment.disableDeleteModeIfNeeded();
        }
    }

    private void setSliderGripArrowToLeft() {
        IconView gripView = (IconView) findViewById(R.id.slider_grip_button);
        gripView.setText(R.string.icon_arrow_left);
    }

    @Subscribe
    public void onClickSpecialInterest(SpecialInterestEvent event) {
        Utils.openExternalBrowser(this, event.mUri);
    }

    public void onClickJumpToPaymentButton(View v) {
        // Both payment entry points jump to the payment page and log the same event, differing
        // only in the source label; the toolbar entry also toggles the menu.
        mReaderFragment.jumpToPaymentPage();
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "jumpToPaymentButton");
    }

    public void onClickToolbarPayment(View v) {
        mReaderFragment.jumpToPaymentPage();
        mSlidingMenu.toggle(true);
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "toolbarIcon");
    }

    @Subscribe
    public void onBookmarkDeleted(BookmarkDeletedEvent event) {
        // A deleted bookmark may belong to the current page, so the reader rechecks its bookmark
        // state before the toolbar list is refreshed; an added bookmark only refreshes the list.
        mReaderFragment.tryHandleBookmarkSelectionAsync();
        mToolbarFragment.refreshBookmarks();
    }

    @Subscribe
    public void onBookmarkAdded(BookmarkAddedEvent event) {
        mToolbarFragment.refreshBookmarks();
    }
}
