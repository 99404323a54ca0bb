/*
 * Every test builds MainActivity with startKiosk, opens one of its screens through the kiosk's own
 * click handler or startup, and builds that screen from the intent the kiosk recorded. The test
 * then drives the views and waits for server answers with Host.await. The kiosk is paused while a
 * screen sits over it and resumed when the screen is done, mirroring a dialog's lifecycle. setUp
 * gives each test a fresh server, an empty ETag cache, an account and a subscription to purchase
 * events. tearDown undoes the subscriptions, because the event bus is process-wide.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.fragments.signing.RegisterFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ApiUrls;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.stub.PmxServerStub;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The kiosk's dialog screens, each opened as MainActivity opens it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskDialogsTest {

    /**
     * Every controller a test builds, kept so that tearDown can reach all the screens, including
     * ones the test no longer holds.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
    /**
     * Purchase events in the order they arrive. The subscription test reads them by index, 0 for
     * the failed purchase and 1 for the successful one.
     */
    private final List<Object> mEvents = new ArrayList<Object>();
    private ActivityController<MainActivity> mKioskController;
    private MainActivity mKiosk;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // Clears the ETags stored by an earlier test, whose server state no longer exists, so this
        // test's requests start from an empty cache.
        ETagCache.removeAllETags();
        EventBusProvider.getInstance().register(this);
        // Each test starts with a created account. The subscription test, for example, reads the
        // auth token stored by it.
        Host.createAccount();
    }

    @After
    public void tearDown() {
        // takes the screens off the event bus, which outlives the test
        for (ActivityController<?> controller : mControllers) {
            // Only screens that are still resumed get paused. The kiosk paused by open, or a
            // screen a test already destroyed, is skipped.
            if (controller.get().isResumed()) {
                controller.pause();
            }
        }
        EventBusProvider.getInstance().unregister(this);
        // Stopped last, after the screens are paused, so the server's port is free for the next
        // test's setUp.
        PmxServerStub.stop();
    }

    /**
     * The bus delivers by parameter type, so each method records only its own event class.
     */
    @Subscribe public void on(PurchaseFailedEvent event) { mEvents.add(event); }
    @Subscribe public void on(PurchaseSuccessEvent event) { mEvents.add(event); }

    @Test
    public void loginAfterLogoutFlagsEmptyEmailFailsWithWrongPasswordAndLogsIn() throws Exception {
        // Registers the user straight through ServerHelper and waits for the answer, so the server
        // knows the account before any screen is opened.
        sendAndWait(ServerHelper::sendRegisterUserRequest, "reader@example.com", "secret");
        PreferencesHelper.setUserIsLoggedIn(true); // as the register screen does
        startKiosk();
        // While logged in, the signing button asks for confirmation, and the positive button
        // confirms the logout.
        mKiosk.onClickSigning(mKiosk.findViewById(R.id.right_menu_signing_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout finishes on a server answer, so the test waits for the flag instead of
        // checking it at once.
        Host.await(() -> !PreferencesHelper.isUserLoggedIn());
        // Now that the user is logged out, the same button opens LoginActivity.
        mKiosk.onClickSigning(mKiosk.findViewById(R.id.right_menu_signing_button));
        LoginActivity login = open(LoginActivity.class);

        EditText email = (EditText) login.findViewById(R.id.signing_input_email);
        // The email field is still empty, so the error is set without any request, which is why it
        // is checked without waiting.
        submit(login, R.id.login_fragment_login_button, "secret");
        assertNotNull(email.getError());

        email.setText("reader@example.com");
        submit(login, R.id.login_fragment_login_button, "wrong");
        // The server refuses the wrong password, and the failure shows as a toast only after the
        // answer arrives.
        Host.await(() -> ShadowToast.showedToast(login.getString(R.string.toast_login_failed)));

        submit(login, R.id.login_fragment_login_button, "secret");
        Host.await(login::isFinishing);
        // The kiosk is resumed so that it refreshes its signing button, which should now offer
        // logout.
        mKioskController.resume();
        assertEquals(mKiosk.getString(R.string.button_text_logout),
                ((IconButton) mKiosk.findViewById(R.id.right_menu_signing_button)).getText().toString());
    }

    @Test
    public void registrationFlagsMismatchAndCreatesAccount() throws Exception {
        startKiosk();
        mKiosk.onClickSigning(mKiosk.findViewById(R.id.right_menu_signing_button));
        LoginActivity login = open(LoginActivity.class);
        // Switching to registration swaps the fragment asynchronously, so the test waits until the
        // container holds a RegisterFragment.
        login.findViewById(R.id.login_fragment_register_button).performClick();
        Host.await(() -> login.getSupportFragmentManager()
                .findFragmentById(R.id.base_dialog_fragment_container) instanceof RegisterFragment);

        ((EditText) login.findViewById(R.id.signing_input_email)).setText("new@example.com");
        EditText confirm = (EditText) login.findViewById(R.id.signing_input_password_confirm);
        confirm.setText("other");
        // The confirmation differs from the password, so the error appears on the confirm field
        // right away.
        submit(login, R.id.register_fragment_register_button, "secret");
        assertNotNull(confirm.getError());

        confirm.setText("secret");
        submit(login, R.id.register_fragment_register_button, "secret");
        // With matching passwords the account is registered and the screen closes itself.
        Host.await(login::isFinishing);
        assertTrue(PreferencesHelper.isUserLoggedIn());
        // A BufferedReader, rather than an exception, shows that the login request reached
        // onResponse with the new account.
        assertTrue(sendAndWait(ServerHelper::sendLoginUserRequest, "new@example.com", "secret")
                instanceof BufferedReader);
    }

    @Test
    public void voucherUnknownToastsErrorAndGrantedSucceeds() throws Exception {
        startKiosk();
        mKiosk.onClickVoucher(mKiosk.findViewById(R.id.right_menu_voucher_button));
        VoucherActivity voucher = open(VoucherActivity.class);
        // The button label is part of both toast texts, which are formatted with it and the code.
        String label = voucher.getString(R.string.button_text_voucher);

        redeem(voucher, "NOPE");
        // An unknown code gets the error toast, formatted with the label and the code entered.
        Host.await(() -> ShadowToast.showedToast(voucher.getString(R.string.voucher_error, label, "NOPE")));

        // Tells PmxServerStub to accept this code from now on; the number is passed through as it
        // is.
        PmxServerStub.grantVoucher("SPRING", 101);
        redeem(voucher, "SPRING");
        Host.await(() -> ShadowToast.showedToast(voucher.getString(R.string.voucher_success, label, "SPRING")));

        // Done without the server's api urls: the dialog shown for the send is dismissed
        ApiUrls urls = ServerUrlHolder.getApiUrls();
        // An empty ApiUrls makes getVouchersUrl throw before any request is sent.
        ServerUrlHolder.setApiUrls(new ApiUrls());
        ((EditText) voucher.findViewById(R.id.vouchercode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The throw happens synchronously, so the dialog has to be gone by the time onEditorAction
        // returns.
        assertFalse(ProgressDialogHelper.isShowing());
        // The real urls are put back so the final redeem can reach the server again.
        ServerUrlHolder.setApiUrls(urls);

        // the answer comes after the screen closed
        redeem(voucher, "SPRING");
        // The last controller added is the voucher screen's. It is taken through pause, stop and
        // destroy while its request is still running.
        mControllers.get(mControllers.size() - 1).pause().stop().destroy();
        // The answer still arrives after the screen is gone, and the shared progress dialog must
        // be dismissed anyway.
        Host.await(() -> !ProgressDialogHelper.isShowing());
    }

    @Test
    public void subscriptionBoughtIsListedWhenScreenOpensNextAndCancelIsSent() throws Exception {
        startKiosk();
        mKiosk.onClickSubscription(mKiosk.findViewById(R.id.right_menu_subscription_button));
        SubscriptionActivity first = open(SubscriptionActivity.class);
        // The placeholder view stays visible as long as the user has no subscription.
        assertEquals(View.VISIBLE, first.findViewById(R.id.user_subscription_fake_view).getVisibility());
        ViewGroup firstOffers = (ViewGroup) first.findViewById(R.id.purchase_fragment_subscription_container);
        // The offers load asynchronously, and this server provides exactly two.
        Host.await(() -> firstOffers.getChildCount() == 2);
        assertTrue(((Button) firstOffers.getChildAt(0)).getText().toString().startsWith("All editions monthly"));

        firstOffers.getChildAt(0).performClick();
        // The billing stub has no purchase yet, so the answer is a failure, and its event is
        // already posted when this returns.
        Host.answerPurchaseScreen(first);
        assertTrue(mEvents.get(0) instanceof PurchaseFailedEvent);
        // From here on, the billing stub reports a purchase of this product, and the server grants
        // a subscription for the current token.
        IInAppBillingService.grantPurchase("sub_all_monthly");
        PmxServerStub.grantSubscription(PreferencesHelper.getAuthToken());
        firstOffers.getChildAt(0).performClick();
        Host.answerPurchaseScreen(first);
        // The success event comes only after the server has been asked, so the test waits for the
        // second event.
        Host.await(() -> mEvents.size() == 2);
        assertTrue(mEvents.get(1) instanceof PurchaseSuccessEvent);
        // The first screen is closed and the kiosk resumed, so the next click opens a fresh
        // SubscriptionActivity.
        first.finish();
        mKioskController.resume();

        mKiosk.onClickSubscription(mKiosk.findViewById(R.id.right_menu_subscription_button));
        SubscriptionActivity screen = open(SubscriptionActivity.class);
        // The fresh screen lists the bought subscription under its title.
        assertEquals("All editions monthly",
                ((TextView) screen.findViewById(R.id.user_subscription_row_title)).getText().toString());

        Button cancel = (Button) screen.findViewById(R.id.user_subscription_row_cancel_button);
        cancel.performClick();
        // Cancelling asks for confirmation first, and the positive button sends the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> screen.getString(R.string.subscription_canceled).contentEquals(cancel.getText()));
        // Once the cancel has gone through, the button cannot be pressed a second time.
        assertFalse(cancel.isEnabled());
        // Creating the account again reloads the user's subscriptions, which the database must now
        // mark as cancelled.
        Host.createAccount();
        assertTrue(DatabaseHelper.getUserSubscriptions().get(0).mIsCancelled);
    }

    @Test
    public void settingsSwitchesStorePreferences() throws Exception {
        startKiosk();
        mKiosk.onClickSettings(mKiosk.findViewById(R.id.right_menu_settings_button));
        SettingsActivity settings = open(SettingsActivity.class);
        // The starting values are read first, so the test passes whatever the defaults are, since
        // each click only has to flip its value.
        boolean wifiOnly = PreferencesHelper.isDownloadOnlyViaWifi();
        boolean highlighted = PreferencesHelper.isHotzonesHighlightedEnabled();
        boolean white = PreferencesHelper.getReaderBackgroundColor() == Color.WHITE;

        settings.findViewById(R.id.wifi_download_switch).performClick();
        settings.findViewById(R.id.hotzones_highlight_switch).performClick();
        settings.findViewById(R.id.reader_background_color_switch).performClick();

        assertEquals(!wifiOnly, PreferencesHelper.isDownloadOnlyViaWifi());
        assertEquals(!highlighted, PreferencesHelper.isHotzonesHighlightedEnabled());
        // The background color switch toggles between exactly white and black.
        assertEquals(white ? Color.BLACK : Color.WHITE, PreferencesHelper.getReaderBackgroundColor());
    }

    @Test
    public void categoryChooserResultShowsChosenCategory() throws Exception {
        startKiosk();
        // The kiosk starts the category chooser on its own at startup, so no click is needed, only
        // picking its intent out of the started ones.
        Intent request = nextStarted(CategoryChooserActivity.class);
        CategoryChooserActivity chooser = open(CategoryChooserActivity.class, request);
        ListView list = (ListView) chooser.findViewById(R.id.category_chooser_list);
        int position = 0;
        // Finds the list position of "News" instead of assuming a fixed order of categories.
        while (!"News".equals(list.getItemAtPosition(position))) {
            position++;
        }
        // No item view is passed; the position also serves as the item id.
        list.performItemClick(null, position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // Hands the chooser's result to the kiosk under the original request, as if the chooser
        // had returned it.
        shadowOf(mKiosk).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        mKioskController.resume();
        idle();
        // The kiosk shows the chosen category's name in upper case.
        assertEquals("NEWS", ((TextView) mKiosk.findViewById(R.id.kiosk_filter_title)).getText().toString());
        Adapter grid = ((GridView) mKiosk.findViewById(R.id.covers_grid)).getAdapter();
        // The grid must show exactly the covers that the database holds for category 1.
        assertEquals(DatabaseHelper.getCovers(FilterMode.CATEGORIES, 1).size(), grid.getCount());
        // Guards against an empty grid, which would let the loop below pass without checking
        // anything.
        assertTrue(grid.getCount() > 0);
        for (int i = 0; i < grid.getCount(); i++) {
            assertEquals(1, ((Cover) grid.getItem(i)).mCategoryId);
        }
    }

    @Test
    public void reviewOpensStoreUrl() throws Exception {
        startKiosk();
        mKiosk.onClickReview(mKiosk.findViewById(R.id.right_menu_review_button));
        ReviewActivity review = open(ReviewActivity.class);
        review.findViewById(R.id.review_rate_button).performClick();

        Intent store = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Utils.getStoreUrl(), store.getDataString());
    }

    @Test
    public void debugBrandingSwitchChangesFlagAndRestartsKiosk() throws Exception {
        startKiosk();
        // This button opens the debug branding settings and waits for their result.
        mKiosk.onClickBrandingAndi(mKiosk.findViewById(R.id.andi));
        Intent request = nextStarted(DebugBrandingSettingsActivity.class);
        DebugBrandingSettingsActivity debug = open(DebugBrandingSettingsActivity.class, request);
        // Precondition: the flag starts on, so the click below is known to turn it off.
        assertTrue(Branding.getBoolean("search_enabled"));
        // Each switch is tagged with the name of the flag it toggles.
        debug.getWindow().getDecorView().findViewWithTag("search_enabled").performClick();
        assertFalse(Branding.getBoolean("search_enabled"));

        shadowOf(mKiosk).receiveResult(request, shadowOf(debug).getResultCode(), null);
        // Receiving the result makes the kiosk finish itself and start a fresh MainActivity, which
        // picks up the changed flag.
        assertTrue(mKiosk.isFinishing());
        MainActivity restarted = build(MainActivity.class, nextStarted(MainActivity.class));
        // With search disabled, the new kiosk hides its search field.
        assertEquals(View.GONE, restarted.findViewById(R.id.search_field_container).getVisibility());

        // the old kiosk goes after the new one started; the new one's billing still works
        mKioskController.stop().destroy();
        restarted.findViewById(R.id.right_menu_restore_button).performClick();
        // Restore first asks for confirmation, and the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The account has nothing to restore, so the toast says so.
        assertEquals(restarted.getString(R.string.toast_nothing_to_restore), ShadowToast.getTextOfLatestToast());
    }

    /** Starts the kiosk and waits for its first profile update to set it up. */
    private void startKiosk() {
        // setup runs create, start and resume in one call.
        mKioskController = Robolectric.buildActivity(MainActivity.class).setup();
        mControllers.add(mKioskController);
        mKiosk = mKioskController.get();
        // isAppOpenedInitial becomes true once that first setup has finished.
        Host.await(PreferencesHelper::isAppOpenedInitial);
    }

    /** The next intent the kiosk started for the class, skipping others it started. */
    private Intent nextStarted(Class<?> cls) {
        // Intents are taken off the queue as the loop goes, so any skipped ones can't be read
        // again later.
        Intent intent;
        do {
            intent = shadowOf(mKiosk).getNextStartedActivity();
            // Fails with the class name once the queue is empty, instead of running into a
            // NullPointerException.
            assertNotNull("not started: " + cls.getSimpleName(), intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private <T extends Activity> T open(Class<T> cls) {
        return open(cls, nextStarted(cls));
    }

    /** Builds the started screen over the kiosk, which pauses as under a dialog. */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The kiosk is paused before the new screen is built, matching the order in which the
        // platform pauses the activity below.
        mKioskController.pause();
        return build(cls, intent);
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        // The controller is recorded so that tearDown can pause the screen if it is still resumed.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        // Runs the main-thread work the screen posted during setup, so its views are ready when
        // the test uses them.
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the password is set here, so the email field keeps whatever the test put in it.
     */
    private static void submit(Activity screen, int buttonId, String password) {
        ((EditText) screen.findViewById(R.id.signing_input_password)).setText(password);
        screen.findViewById(buttonId).performClick();
    }

    private static void redeem(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.vouchercode)).setText(code);
        screen.findViewById(R.id.vouchercode_send_button).performClick();
    }

    /**
     * Matches the signatures of ServerHelper's user send methods, so they can be passed as method
     * references. It declares Exception to cover their ApiNotInitializedException.
     */
    private interface UserRequest {
        void send(String json, RequestListener<BufferedReader> listener) throws Exception;
    }

    private static Object sendAndWait(UserRequest request, String email, String password) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        // The request body is the User model's json, built from the given email and password.
        request.send(new User(email, password).toJsonString(), new RequestListener<BufferedReader>() {
            @Override public void onResponse(BufferedReader response, int statusCode) { result.set(response); }
            @Override public void onResponseFailed(Exception exception) { result.set(exception); }
        });
        // Both outcomes store something non-null, so the wait ends on either one, and the caller
        // checks which type it got.
        Host.await(() -> result.get() != null);
        return result.get();
    }
}
