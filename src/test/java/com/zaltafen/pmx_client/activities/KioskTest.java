/*
 * Drives MainActivity under Robolectric against PmxServerStub, which setUp starts and tearDown
 * stops. setUp also clears cached ETags and the app's tables, because that stored state outlives
 * each test. Most tests go through startKiosk, which makes an account only when no auth token is
 * stored, builds the activity and waits until the grid holds the server's covers. download
 * registers the test on the event bus so that on() can raise mDownloaded. The click helpers idle
 * the main looper after each click, so work the kiosk posts has run before a test asserts.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.GCMIntentService;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GcmBroadcastReceiver;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The kiosk's jobs through MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * JUnit makes a new instance for every test method, so this starts false in each test;
     * download waits on it.
     */
    private final AtomicBoolean mDownloaded = new AtomicBoolean();
    /**
     * Kept in a field because some tests pause, destroy, recreate or send new intents to the kiosk
     * after building it.
     */
    private ActivityController<MainActivity> mKiosk;

    @Before
    public void setUp() throws Exception {
        // The server must be up before anything below or in a test sends a request.
        Host.startServer();
        // Drops the entity tags stored by earlier tests, so requests are not made conditional on
        // them while the tables below are being emptied.
        ETagCache.removeAllETags();
        // the app's database outlives the test's application: start empty
        for (Class<?> table : new Class<?>[] { Category.class, Cover.class, SubscriptionType.class,
                SpecialInterest.class, Subscription.class, Edition.class, Page.class, Widget.class, Bookmark.class }) {
            DatabaseAdapter.getInstance().clearTable(table);
        }
    }

    @After
    public void tearDown() {
        // Stops the server so that the next test's setUp starts it again.
        PmxServerStub.stop();
    }

    @Subscribe
    public void on(EditionDownloadFinishedEvent event) {
        mDownloaded.set(true);
    }

    @Test
    public void showsServerCovers() {
        MainActivity kiosk = startKiosk();
        assertTrue(coverTitles(kiosk).contains("Sports April"));
        // With no filter chosen, the title is the upper-cased text of the all-editions button.
        assertTitle(kiosk, R.string.button_text_all_editions);
    }

    @Test
    public void filtersChangeTitleAndGrid() {
        // The account comes first because grantPurchase is keyed by the auth token it stores.
        Host.createAccount();
        // The purchase is granted before the kiosk loads, so the purchased filter already lists
        // edition 105.
        PmxServerStub.grantPurchase(PreferencesHelper.getAuthToken(), 105);
        MainActivity kiosk = startKiosk();

        // Category buttons are found by their tag; the test expects tag "2" to give the title
        // SPORTS.
        kiosk.findViewById(R.id.left_menu_buttons_container).findViewWithTag("2").performClick();
        idle();
        assertEquals("SPORTS", title(kiosk));
        assertTrue(coverTitles(kiosk).contains("Sports April"));
        assertFalse(coverTitles(kiosk).contains("News April"));

        click(kiosk, R.id.left_menu_purchased_button);
        assertTitle(kiosk, R.string.button_text_purchased_editions);
        // Exactly one cover, the one for the granted edition 105.
        assertEquals(List.of("Sports April"), coverTitles(kiosk));

        click(kiosk, R.id.left_menu_downloaded_button);
        assertTitle(kiosk, R.string.button_text_downloaded_editions);
        // Nothing was downloaded in this test, so this filter shows an empty grid.
        assertTrue(coverTitles(kiosk).isEmpty());

        click(kiosk, R.id.left_menu_bookmarks_button);
        assertTitle(kiosk, R.string.button_text_bookmarks);
        // The bookmarks filter replaces the middle fragment instead of filtering the grid.
        assertTrue(middleFragment(kiosk) instanceof BookmarksFragment);
    }

    @Test
    public void searchToastsShortPhraseAndOpensReaderAtResult() throws Exception {
        MainActivity kiosk = startKiosk();
        download(105); // its stored preview ends before the hit on page 3
        kiosk.findViewById(R.id.left_menu_buttons_container).findViewWithTag("2").performClick();
        click(kiosk, R.id.left_menu_all_button);
        EditText input = kiosk.findViewById(R.id.kiosk_toolbar_search_input);
        // A two-letter phrase is rejected with a toast, and the middle fragment stays as it was.
        input.setText("ha");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(kiosk.getString(R.string.toast_search_phrase_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(middleFragment(kiosk) instanceof SearchResultsFragment);

        input.setText("harbour");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The expected title is the result-count string formatted with 3 and 2 and upper-cased; 3
        // also matches the rows asserted below.
        String found = kiosk.getString(R.string.search_results_amount, 3, 2).toUpperCase();
        // The search runs off the main thread, so the test polls until the title changes.
        Host.await(() -> found.equals(title(kiosk)));
        assertTrue(middleFragment(kiosk) instanceof SearchResultsFragment);

        StickyListHeadersListView results = kiosk.findViewById(R.id.search_results_list);
        // StickyListHeadersListView wraps a plain ListView; the adapter and item clicks are
        // reached through that inner list.
        ListView list = results.getWrappedList();
        assertEquals(3, list.getAdapter().getCount());
        // performItemClick needs a row view, so row 0 is built from the adapter itself.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent reader = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the hit as a string extra, which includes the searched phrase.
        assertTrue(reader.getStringExtra(ReaderActivity.INTENT_KEY_SEARCH_RESULT).contains("harbour"));

        click(kiosk, R.id.kiosk_search_close_button);
        // Closing the search brings back the grid; News April shows that all editions are listed
        // again.
        Host.await(() -> coverTitles(kiosk).contains("News April"));

        // a search from a chosen category closes on all editions, as its title says
        kiosk.findViewById(R.id.left_menu_buttons_container).findViewWithTag("2").performClick();
        input.setText("harbour");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.await(() -> found.equals(title(kiosk)));
        click(kiosk, R.id.kiosk_search_close_button);
        assertTitle(kiosk, R.string.button_text_all_editions);
        Host.await(() -> coverTitles(kiosk).contains("News April"));
    }

    @Test
    public void storedCategoryWithoutButtonYetChecksAllButton() {
        PreferencesHelper.setSelectedCategoryId(2); // Sports, whose button comes with the profile
        // Built directly, not through startKiosk, so the check runs right after setup, while the
        // Category table that setUp emptied still has no button for the stored id.
        mKiosk = Robolectric.buildActivity(MainActivity.class).setup();
        IconButton all = mKiosk.get().findViewById(R.id.left_menu_all_button);
        // Reads the IconButton's third child, which carries the checkmark text when the button is
        // checked.
        assertEquals(mKiosk.get().getString(R.string.icon_checkmark), ((TextView) all.getChildAt(2)).getText().toString());
    }

    @Test
    public void coverInfoButtonOpensDescription() {
        MainActivity kiosk = startKiosk();
        GridView grid = kiosk.findViewById(R.id.covers_grid);
        // Child 0 is the first cover cell; Robolectric records the activity its info button starts
        // instead of running it.
        grid.getChildAt(0).findViewById(R.id.cover_grid_item_info_button).performClick();
        Intent intent = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(CoverDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, so the description activity gets the extras the kiosk
        // put in.
        CoverDescriptionActivity dialog = Robolectric.buildActivity(CoverDescriptionActivity.class, intent).setup().get();
        assertEquals("Spring elections and the harbour project.", text(dialog, R.id.cover_description_text));
    }

    @Test
    public void deleteModeRemovesDownloadedEdition() throws Exception {
        MainActivity kiosk = startKiosk();
        // Requires that startKiosk has run, since download reads the edition's cover from the
        // database.
        download(101);
        click(kiosk, R.id.left_menu_downloaded_button);
        // Only the edition just downloaded appears under this filter.
        assertEquals(List.of("News April"), coverTitles(kiosk));

        // The left menu is opened first so that its edit button is reachable; edit puts the grid
        // into delete mode, where a tapped cover is deleted instead of opened.
        kiosk.onClickLeftMenuIcon(kiosk.findViewById(R.id.kiosk_toolbar_left_menu_icon));
        kiosk.findViewById(R.id.left_menu_edit_button).performClick();
        GridView grid = kiosk.findViewById(R.id.covers_grid);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // Deletion runs in the background: the test first waits for the edition's folder to be
        // gone, then for the grid to refresh.
        Host.await(() -> !FileHelper.isExisting(FileHelper.getPathToEdition(101)));
        Host.await(() -> coverTitles(kiosk).isEmpty());
    }

    @Test
    public void restoreFindsNothingThenTheGrantedPurchase() throws Exception {
        MainActivity kiosk = startKiosk();
        kiosk.onClickRightMenuIcon(kiosk.findViewById(R.id.kiosk_toolbar_right_menu_icon));
        kiosk.findViewById(R.id.right_menu_restore_button).performClick();
        // Restoring asks for confirmation first; clickPositive confirms it and runs the posted
        // work.
        clickPositive();
        // No purchase exists yet, so restoring reports that there is nothing to restore.
        assertEquals(kiosk.getString(R.string.toast_nothing_to_restore), ShadowToast.getTextOfLatestToast());

        // The purchase is granted on both sides, to the billing service and at the server, so that
        // the purchase flow and the later restore both find it.
        IInAppBillingService.grantPurchase("edition_105");
        PmxServerStub.grantPurchase(PreferencesHelper.getAuthToken(), 105);
        InAppBillingHelper.getInstance().purchaseCoverIfNetwork(DatabaseHelper.getCover(105), kiosk);
        // Completes the billing screen that purchaseCoverIfNetwork started, so the purchase goes
        // through before restoring again.
        Host.answerPurchaseScreen(kiosk);
        kiosk.findViewById(R.id.right_menu_restore_button).performClick();
        clickPositive();
        Host.await(() -> kiosk.getString(R.string.toast_restore_finished).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutDeletesDownloadedEditions() throws Exception {
        Host.createAccount();
        // stores the registered user as the register screen does
        AtomicBoolean registered = new AtomicBoolean();
        // Registers a user and stores the response with PersistUserCallable, as the register
        // screen does; the response comes on another thread, so the test waits on registered.
        ServerHelper.sendRegisterUserRequest(new User("reader@example.com", "secret").toJsonString(),
                new RequestListener<BufferedReader>() {
                    @Override
                    public void onResponse(BufferedReader response, int statusCode) {
                        try {
                            new PersistUserCallable(GsonHelper.parseUserFromReader(response)).call();
                        } catch (Exception e) {
                            // Checked failures are rethrown unchecked, since onResponse cannot
                            // declare them.
                            throw new IllegalStateException(e);
                        }
                        // The login flag is what makes the right menu label its signing button as
                        // logout.
                        PreferencesHelper.setUserIsLoggedIn(true);
                        registered.set(true);
                    }

                    @Override
                    public void onResponseFailed(Exception exception) {
                        // A failed registration is rethrown as an assertion error.
                        throw new AssertionError(exception);
                    }
                });
        Host.await(registered::get);
        MainActivity kiosk = startKiosk();
        download(101);
        IconButton signing = kiosk.findViewById(R.id.right_menu_signing_button);
        // The button reads logout because the logged-in flag was set above.
        assertEquals(kiosk.getString(R.string.button_text_logout), signing.getText().toString());

        kiosk.onClickRightMenuIcon(kiosk.findViewById(R.id.kiosk_toolbar_right_menu_icon));
        // without the server's api urls no logout is sent, and no progress dialog blocks the kiosk
        ApiUrls urls = ServerUrlHolder.getApiUrls();
        // The real URLs are saved first and put back after the first attempt.
        ServerUrlHolder.setApiUrls(new ApiUrls());
        signing.performClick();
        clickPositive();
        // That first logout must leave no progress dialog open.
        assertFalse(ProgressDialogHelper.isShowing());
        // With the URLs back, the second logout reaches the server.
        ServerUrlHolder.setApiUrls(urls);

        signing.performClick();
        clickPositive();
        // A logout deletes downloaded edition files and clears the login flag.
        Host.await(() -> !FileHelper.isExisting(FileHelper.getPathToEdition(101)));
        assertFalse(PreferencesHelper.isUserLoggedIn());
    }

    @Test
    public void pushMessageEndsInNotificationOpeningKioskDialog() {
        startKiosk();
        // The kiosk is destroyed fully, so the notification tap later has to start a new one.
        mKiosk.pause().stop().destroy();
        Context context = RuntimeEnvironment.getApplication();
        // Clears services recorded so far, so getNextStartedService returns the one that the
        // broadcast starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The receive action is sent to GcmBroadcastReceiver with the text in the message extra;
        // the receiver passes it on to GCMIntentService.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(context, GcmBroadcastReceiver.class).putExtra("message", "New edition out"));
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records started services, so the service is created and given its start
        // command here.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test polls for the one with id 1 and
        // then reads it.
        Host.await(() -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        // The saved intent of the pending intent is what a tap on the notification would send.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // the kiosk is closed: the tap starts one, which shows the push once, also when it is recreated
        mKiosk = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("New edition out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The dialog log is reset, so null after recreate proves the message was not shown a
        // second time.
        ShadowAlertDialog.reset();
        mKiosk.recreate();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A new intent with another push message reaches the running kiosk and shows a fresh
        // dialog.
        mKiosk.newIntent(open.putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, "Second edition out"));
        idle();
        assertEquals("Second edition out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void retryDialogWhenNoAccountCouldBeMade() {
        // With the server down no account can be made, yet the splash still hands over to
        // MainActivity.
        PmxServerStub.stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash starts MainActivity asynchronously, so the test waits with peek, which leaves
        // the intent in place to be read next.
        Host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity kiosk = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The kiosk then shows its not-initialised dialog, the one this test checks by title.
        assertEquals(kiosk.getString(R.string.alert_dialog_not_initialised_app_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void splashLaunchesKioskOncePlayServicesAreBackAndClosesOnDeviceWithout() {
        // A static field read when availability is checked; the finally block resets it to SUCCESS
        // so that later tests are not affected.
        GooglePlayServicesUtil.sAvailability = ConnectionResult.SERVICE_MISSING;
        try {
            ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
            // Waits 4000 ms of wall-clock time, then asserts that the splash started nothing while
            // the services were missing.
            long splashTimeOver = System.currentTimeMillis() + 4000;
            Host.await(() -> System.currentTimeMillis() > splashTimeOver);
            assertNull(shadowOf(splash.get()).peekNextStartedActivity());

            // the user installs them from the error dialog and comes back
            GooglePlayServicesUtil.sAvailability = ConnectionResult.SUCCESS;
            // Pausing and resuming makes the splash check availability again on resume.
            splash.pause().resume();
            Host.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());

            GooglePlayServicesUtil.sAvailability = ConnectionResult.SERVICE_INVALID;
            ActivityController<SplashScreenActivity> later = Robolectric.buildActivity(SplashScreenActivity.class).setup();
            // With SERVICE_INVALID the splash already finishes during setup.
            assertTrue(later.get().isFinishing());
            later.pause().stop().destroy();
        } finally {
            GooglePlayServicesUtil.sAvailability = ConnectionResult.SUCCESS;
        }
    }

    /** Makes the account as the splash screen does, and shows the kiosk until its grid holds the server's covers. */
    private MainActivity startKiosk() {
        // An empty token means no account yet; tests that made one themselves keep it.
        if (PreferencesHelper.getAuthToken().isEmpty()) {
            Host.createAccount();
        }
        mKiosk = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity kiosk = mKiosk.get();
        // News April appearing is the sign that the server's covers have loaded into the grid.
        Host.await(() -> coverTitles(kiosk).contains("News April"));
        return kiosk;
    }

    private void download(long editionId) throws Exception {
        // Registered only while waiting, so events from other downloads later in the test do not
        // reach on().
        EventBusProvider.getInstance().register(this);
        // Persisting must be turned on before the download starts.
        DownloadManager.getInstance().setPersistingEnabled(true);
        DownloadManager.getInstance().startEditionDownloadAsyncIfNetwork(DatabaseHelper.getCover(editionId));
        Host.await(mDownloaded::get);
        EventBusProvider.getInstance().unregister(this);
    }

    private static void clickPositive() {
        // Clicks the positive button of the most recent dialog, then idles so that its posted work
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> coverTitles(MainActivity kiosk) {
        List<String> titles = new ArrayList<String>();
        GridView grid = kiosk.findViewById(R.id.covers_grid);
        // A missing grid gives an empty list instead of a NullPointerException, so await
        // conditions can poll before the grid exists.
        if (grid != null) {
            // Reads only the laid-out child cells, not the adapter's full count.
            for (int i = 0; i < grid.getChildCount(); i++) {
                titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.cover_grid_item_title)).getText().toString());
            }
        }
        return titles;
    }

    private static void click(MainActivity kiosk, int id) {
        kiosk.findViewById(id).performClick();
        idle();
    }

    private static void assertTitle(MainActivity kiosk, int filterName) {
        // The kiosk shows filter names upper-cased, so the expected string is upper-cased too.
        assertEquals(kiosk.getString(filterName).toUpperCase(), title(kiosk));
    }

    private static String title(MainActivity kiosk) {
        return text(kiosk, R.id.kiosk_filter_title);
    }

    private static Object middleFragment(MainActivity kiosk) {
        // Returns whatever fragment currently fills the middle container: the grid, bookmarks or
        // search results.
        return kiosk.getSupportFragmentManager().findFragmentById(R.id.middle_menu_fragment);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, so posted callbacks finish before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
