/*
 * Tests ReaderActivity as the kiosk opens it, against PmxServerStub. Each setUp starts the server,
 * clears ETags and the edition, page, widget and bookmark tables, makes an account and waits until
 * ProfileUpdater has stored or kept the profile. openReader can grant the purchase of EDITION_ID
 * first; it then launches the reader through ActivityLauncher from a plain activity, builds
 * ReaderActivity from the recorded intent and waits until a decoded page or the payment page
 * shows. The helpers reach into the pager, its current PageFragment and the toolbar list's
 * adapter, and tearDown destroys the reader before stopping the server.
 */
package com.zaltafen.pmx_client.activities.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarkAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchAdapter;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.payment.PaymentFragment;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.stub.PmxServerStub;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader as the kiosk opens it, against the stand-in server: pages, toolbar tabs, widgets and the payment page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The edition every test opens; openReader reads its cover with DatabaseHelper.getCover.
     */
    private static final long EDITION_ID = 101;

    private ActivityController<ReaderActivity> mController;
    private ReaderActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        ETagCache.removeAllETags();
        // the database outlives the app between tests: start without stored editions
        for (Class<?> table : new Class<?>[] { Edition.class, Page.class, Widget.class, Bookmark.class }) {
            DatabaseAdapter.getInstance().clearTable(table);
        }
        Host.createAccount();
        final AtomicBoolean updated = new AtomicBoolean();
        // Either a stored update or an unchanged profile ends the wait; the failure callbacks
        // leave the flag false.
        new ProfileUpdater(new UpdateListener<Profile>() {
            @Override public void onJsonParsed(Profile parsedObject) { }
            @Override public void onDatabaseUpdated(Profile parsedObject) { updated.set(true); }
            @Override public void onDatabaseUpdateFailed() { }
            @Override public void onResponseFailed(String errorMessage) { }
            @Override public void onNothingDidChange() { updated.set(true); }
        }).requestUpdate();
        Host.await(updated::get);
    }

    @After
    public void tearDown() {
        // Null when a test never opened the reader through openReader, as
        // readerWithoutCoverFinishes does.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        PmxServerStub.stop();
    }

    private void openReader(boolean purchased) throws Exception {
        if (purchased) {
            // The grant is keyed by the auth token, so it relies on the account that setUp made.
            PmxServerStub.grantPurchase(PreferencesHelper.getAuthToken(), EDITION_ID);
        }
        // A plain Activity is used only to record the intent the launcher builds.
        Activity kiosk = Robolectric.buildActivity(Activity.class).create().get();
        ActivityLauncher.launchReaderActivity(kiosk, DatabaseHelper.getCover(EDITION_ID));
        Intent intent = shadowOf(kiosk).getNextStartedActivity();
        mController = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        mActivity = mController.get();
        // Cleared so that awaitStarted sees only activities started later in the test.
        shadowOf(mActivity).clearNextStartedActivities();
        // An unpurchased edition can open on the payment fragment, where no PageFragment is
        // current, so either ends the wait.
        Host.await(() -> currentPage() != null ? pageImageShown()
                : pagerAdapter() != null && pagerAdapter().getCurrentFragment(PaymentFragment.class) != null);
    }

    /** The decoded page, not the placeholder the worker sets while decoding. */
    private boolean pageImageShown() {
        Drawable drawable = currentPage().mImageView.getDrawable();
        // A drawable that is an AsyncDrawable does not count.
        return drawable != null && !(drawable instanceof AsyncDrawable);
    }

    private ViewPager pager() {
        return (ViewPager) mActivity.findViewById(R.id.pager);
    }

    private ReaderPageViewAdapter pagerAdapter() {
        return (ReaderPageViewAdapter) pager().getAdapter();
    }

    private PageFragment currentPage() {
        return pagerAdapter() == null ? null : pagerAdapter().getCurrentFragment(PageFragment.class);
    }

    private ListView toolbarList() {
        return (ListView) mActivity.findViewById(R.id.reader_toolbar_list);
    }

    private ListAdapter toolbarAdapter() {
        ListAdapter adapter = toolbarList().getAdapter();
        // A list with headers wraps its adapter in HeaderViewListAdapter; unwrapping it lets
        // instanceof checks see the toolbar adapter.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private void clickToolbarItem(int position) {
        // The item id comes from the list's own adapter, whose positions performItemClick reports.
        toolbarList().performItemClick(null, position, toolbarList().getAdapter().getItemId(position));
    }

    private Intent awaitStarted() {
        // Peeking leaves the intent in place, so the next line can read and remove it.
        Host.await(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void editionDownloadsAndFirstPageShows() throws Exception {
        openReader(true);
        // A purchased edition gives four pages, opens on the first and hides the progress box.
        assertEquals(4, pagerAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        assertEquals(View.GONE, mActivity.findViewById(R.id.reader_fragment_progress_container).getVisibility());
    }

    @Test
    public void readerWithoutCoverFinishes() {
        // Neither an empty intent nor one holding only a page index carries a cover, and the
        // reader finishes during create.
        for (Intent intent : new Intent[] { new Intent(), new Intent().putExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, 1) }) {
            ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).create();
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        }
    }

    @Test
    public void swipeSelectsNextPageInToolbar() throws Exception {
        openReader(true);
        mActivity.onClickToolbarBookmarks(mActivity.findViewById(R.id.toolbar_button_bookmark));
        pager().setCurrentItem(1);
        // Swiping stores the current page index in the edition's database row; the test waits for
        // it before opening the pages tab.
        Host.await(() -> storedPageIndex() == 1);
        mActivity.onClickOpenMenuSlider(mActivity.findViewById(R.id.slider_grip_button));
        mActivity.onClickToolbarPages(mActivity.findViewById(R.id.toolbar_button_page));
        Host.await(() -> toolbarAdapter() instanceof ToolbarPageAdapter && toolbarAdapter().getCount() == 4);
        // The pages tab selects the page that was swiped to.
        assertEquals(1, ((ToolbarPageAdapter) toolbarAdapter()).getSelectedPagePosition());
    }

    @Test
    public void pageMissingOfflineShowsDownloadButtonAndLoadsOnceOnline() throws Exception {
        openReader(true);
        Edition edition = DatabaseHelper.getEdition(EDITION_ID);
        // All four page files must exist before one is deleted; a page still downloading could
        // otherwise write it back.
        for (int i = 0; i < 4; i++) {
            String path = FileHelper.getPathToPage(edition.getPage(i));
            Host.await(() -> FileHelper.isFile(path));
        }
        // Deletes the file of page index 2, which is shown later while offline.
        new File(FileHelper.getPathToPage(edition.getPage(2))).delete();
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A null active network means offline; the old value is kept so that it can be restored
        // below.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        pager().setCurrentItem(1);
        // Moving to index 1 first and waiting for its image means the step to index 2 starts from
        // laid-out pages.
        Host.await(this::pageImageShown);
        pager().setCurrentItem(2);
        // page 2 and the new neighbour page 4 show their images; page 3 keeps its box
        Host.await(() -> decodedPageImages() == 2);
        // The offline page shows the box with the download button instead of an image.
        View noNetwork = currentPage().getView().findViewById(R.id.page_fragment_no_network_container);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // Back online, the download button loads the missing page; its image appears and the box
        // hides.
        mActivity.onClickDownloadPage(noNetwork.findViewById(R.id.page_fragment_download_button));
        Host.await(this::pageImageShown);
        assertEquals(View.GONE, noNetwork.getVisibility());
    }

    @Test
    public void pageDownloadBeforeNewPagesLayoutWaitsForTheirSize() throws Exception {
        openReader(true);
        Edition edition = DatabaseHelper.getEdition(EDITION_ID);
        // the edition's message makes new page views; a page download queued before their first layout comes next
        EventBusProvider.getInstance().post(new EditionParsedEvent(edition));
        EventBusProvider.getInstance().post(new PageDownloadedEvent(DownloadCallable.createPageDownload(edition.getPage(0))));
        // Right after the events, the image is still empty: it waits for the new page views to be
        // laid out and sized.
        assertNull(currentPage().mImageView.getDrawable());
        Host.await(this::pageImageShown);
    }

    private int decodedPageImages() {
        int decoded = 0;
        // Only the pager's current child views are counted, not every page of the edition.
        for (int i = 0; i < pager().getChildCount(); i++) {
            Drawable drawable = ((ImageView) pager().getChildAt(i).findViewById(R.id.page_fragment_image)).getDrawable();
            // AsyncDrawable placeholders are not counted.
            decoded += drawable != null && !(drawable instanceof AsyncDrawable) ? 1 : 0;
        }
        return decoded;
    }

    private static int storedPageIndex() {
        try {
            // Checked exceptions are turned into AssertionError, so this can be used inside an
            // await lambda.
            return DatabaseHelper.getEdition(EDITION_ID).getCurrentPageIndex(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bookmarkShowsInListAndIsDeletedThere() throws Exception {
        openReader(true);
        mActivity.onClickPageBookmarked(mActivity.findViewById(R.id.page_bookmark_button));
        // The bookmark is stored asynchronously, so the test waits for the database row.
        Host.await(() -> DatabaseHelper.getBookmarksOfEdition(EDITION_ID).size() == 1);
        mActivity.onClickToolbarBookmarks(mActivity.findViewById(R.id.toolbar_button_bookmark));
        Host.await(() -> toolbarAdapter() instanceof ToolbarBookmarkAdapter && toolbarAdapter().getCount() == 1);

        // A long click on row 0 puts the adapter into delete mode, where the following click
        // deletes that row instead of opening it.
        toolbarList().getOnItemLongClickListener().onItemLongClick(toolbarList(), null, 0, 0);
        assertTrue(((ToolbarBookmarkAdapter) toolbarAdapter()).isInDeleteMode());
        clickToolbarItem(0);
        Host.await(() -> toolbarAdapter().getCount() == 0);
        assertTrue(DatabaseHelper.getBookmarksOfEdition(EDITION_ID).isEmpty());
        // With no rows left, the toolbar shows its empty text.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.reader_toolbar_empty_text).getVisibility());
    }

    @Test
    public void searchFindsPhraseAndOpensItsPage() throws Exception {
        openReader(true);
        mActivity.onClickToolbarSearch(mActivity.findViewById(R.id.toolbar_button_search));
        EditText input = (EditText) mActivity.findViewById(R.id.reader_toolbar_search_input);
        // longer than the 40 characters that the snippet shows around it
        String phrase = "harbour project will double the quay length by next";
        input.setText(phrase);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.await(() -> toolbarAdapter() instanceof ToolbarSearchAdapter && !toolbarAdapter().isEmpty());
        TextView snippet = toolbarAdapter().getView(0, null, toolbarList()).findViewById(R.id.toolbar_search_row_text);
        // The snippet holds the whole phrase even though it is longer than 40 characters.
        assertTrue(snippet.getText().toString().contains(phrase));

        clickToolbarItem(0);
        // Choosing the hit moves the pager to page index 1 and opens ArticleActivity.
        assertEquals(1, pager().getCurrentItem());
        assertEquals(ArticleActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void imageTabListsImageWidgets() throws Exception {
        openReader(true);
        mActivity.onClickToolbarGallery(mActivity.findViewById(R.id.toolbar_button_image));
        Host.await(() -> toolbarAdapter() instanceof ToolbarImageAdapter && !toolbarAdapter().isEmpty());
        // Exactly two image widgets, listed in this order.
        assertEquals(2, toolbarAdapter().getCount());
        assertEquals("Town hall", ((Widget) toolbarAdapter().getItem(0)).mDescription);
        assertEquals("New bus lines", ((Widget) toolbarAdapter().getItem(1)).mDescription);
    }

    @Test
    public void previewEndsInPaymentPageWherePurchaseNeedsPayment() throws Exception {
        openReader(false);
        // Without the purchase the pager holds three pages, against four when purchased.
        assertEquals(3, pagerAdapter().getCount());
        mActivity.onClickJumpToPaymentButton(mActivity.findViewById(R.id.reader_jump_to_payment_page_button));
        Host.await(() -> pagerAdapter().getCurrentFragment(PaymentFragment.class) != null
                && mActivity.findViewById(R.id.purchase_fragment_purchase_button) != null);
        // The payment page shows all three sections: purchase, voucher and login.
        for (int id : new int[]{R.id.payment_fragment_purchase_header, R.id.payment_fragment_voucher_header,
                R.id.payment_fragment_login_header}) {
            assertEquals(View.VISIBLE, mActivity.findViewById(id).getVisibility());
        }
        assertNotNull(mActivity.findViewById(R.id.vouchercode));
        assertNotNull(mActivity.findViewById(R.id.signing_input_email));

        // No purchase is granted yet, so the billing answer ends in the invalid-product toast, and
        // the edition stays a preview.
        mActivity.onClickPurchaseEdition(mActivity.findViewById(R.id.purchase_fragment_purchase_button));
        Host.answerPurchaseScreen(mActivity);
        Host.await(() -> mActivity.getString(R.string.toast_product_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DatabaseHelper.getEdition(EDITION_ID).mIsPreview);

        // paid: the server learns of the purchase and the reader loads the whole edition
        IInAppBillingService.grantPurchase("edition_101");
        // The server is told of the purchase too, so that after billing succeeds the reader loads
        // all four pages and clears mIsPreview.
        PmxServerStub.grantPurchase(PreferencesHelper.getAuthToken(), EDITION_ID);
        mActivity.onClickPurchaseEdition(mActivity.findViewById(R.id.purchase_fragment_purchase_button));
        Host.answerPurchaseScreen(mActivity);
        Host.await(() -> mActivity.getString(R.string.toast_purchase_success).equals(ShadowToast.getTextOfLatestToast()));
        Host.await(() -> pagerAdapter().getCount() == 4);
        assertFalse(DatabaseHelper.getEdition(EDITION_ID).mIsPreview);
    }

    @Test
    public void widgetHotzonesTurnPageOpenBrowserAndMail() throws Exception {
        // widget ids are the page id * 100 + the widget's number on the page
        openReader(true);
        // The test waits for the fragment at index 2 before posting hotzone events.
        pager().setCurrentItem(2);
        Host.await(() -> currentPage() != null);
        EventBusProvider.getInstance().post(new HotzoneClickEvent(1010301));
        // This hotzone turns the pager back to the first page.
        assertEquals(0, pager().getCurrentItem());

        EventBusProvider.getInstance().post(new HotzoneClickEvent(1010303));
        // awaitStarted removes each intent it returns, so the next wait sees only the mail intent.
        Intent browser = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/results", browser.getDataString());

        EventBusProvider.getInstance().post(new HotzoneClickEvent(1010403));
        Intent mail = awaitStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editor@example.com", mail.getDataString());
    }

    @Test
    public void sharingTabStartsMailAndShareAndToastsWithoutFacebook() throws Exception {
        // a mail app to write with
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // An activity with an ACTION_SEND filter for text/html lets the email button find a mail
        // app to start.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/html");
        // The component is added first, then given the filter, so that intent resolution finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        openReader(true);
        mActivity.onClickToolbarSharing(mActivity.findViewById(R.id.toolbar_button_share));
        // Opening the sharing tab shows the toolbar header.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.reader_toolbar_header).getVisibility());

        mActivity.findViewById(R.id.sharing_fragment_email_button).performClick();
        Intent mail = awaitStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail subject names the edition.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("News April"));

        mActivity.findViewById(R.id.reader_toolbar_share_all_button).performClick();
        // Sharing all editions goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, awaitStarted().getAction());

        mActivity.findViewById(R.id.sharing_fragment_facebook_button).performClick();
        // The app that this button targets is not installed, so only a toast appears.
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.toast_facebook_not_installed), ShadowToast.getTextOfLatestToast());
    }
}
