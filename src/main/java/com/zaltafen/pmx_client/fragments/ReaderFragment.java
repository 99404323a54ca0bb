/*
 * Hosts the page reader for one edition: a ViewPager of page fragments, a bookmark button, a
 * download progress bar, a "jump to payment page" button and a sliding menu owned by the activity.
 * The edition is read from the database on view creation, and it is replaced when the download
 * manager posts a parsed or unchanged edition for the same id. Page changes keep the edition's
 * current page, the stored last page, the toolbar, analytics and download priority in step. Bus
 * events for hotzones, toolbar items, downloads and purchases are received only between onResume
 * and onPause. In landscape each pager position shows a spread, so page indexes and pager
 * positions are converted both ways.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.DownloadProgressBar;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.PmxBookmarkButton;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.server.communication.tools.ETagCache;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

public class ReaderFragment extends BaseFragment implements OnPageLoadedListener, ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = ReaderFragment.class.getSimpleName();

    private ReaderPageViewAdapter mViewPagerAdapter;

    private PmxViewPager mViewPager;

    private SlidingMenu mSlidingMenu;

    /**
     * Pending delayed work for the latest page selection; replaced on every selection so at most
     * one is waiting.
     */
    private TimerTask mDelayedActionsTask;
    /**
     * Runs its tasks on a background thread, which is why the scheduled work hops to the UI thread
     * before touching views.
     */
    private final Timer mDelayedActionsTimer = new Timer();

    private DownloadProgressBar mDownloadProgressBar;

    /**
     * Holds the scroll state from the previous callback; handleOpenMenu reads it before it is
     * overwritten.
     */
    private int mScrollState;

    /**
     * Parsed from the launching intent's JSON; supplies the edition id, the request URL and
     * analytics context.
     */
    private Cover mCover;

    /**
     * Stays null if the database has no edition for the cover's id, until the download manager
     * posts one through the event bus.
     */
    private Edition mEdition;

    /**
     * Captured once when the view is created; every position/index conversion and load check
     * depends on it.
     */
    private boolean mIsPortrait;

    private View mLayout;

    private DownloadManager mDownloadManager;

    private PmxBookmarkButton mBookmarkButton;

    /**
     * Shown only for a preview edition while the current page is not the payment page.
     */
    private View mJumpToPaymentButton;

    /*
	 * Lifecycle
	 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared singleton; also queried for whether this edition is still downloading.
        mDownloadManager = DownloadManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied.
        mLayout = inflater.inflate(R.layout.reader_fragment, null);
        mIsPortrait = Utils.isDeviceInPortrait();

        // Must run before tryInitEdition, which reads mCover.mEditionId.
        initIntentExtras();

        // The edition must be looked up before initViews, because the pager adapter is built with
        // it (possibly null).
        tryInitEdition();
        initViews();

        return mLayout;
    }

    private void initIntentExtras() {
        // Guards getActivity(); if the fragment is not added or the intent has no extras, mCover
        // stays null.
        if (isAdded()) {
            Bundle extras = getActivity().getIntent().getExtras();

            if (extras != null) {
                String coverAsString = extras.getString(ReaderActivity.INTENT_KEY_COVER);
                mCover = GsonHelper.parseCoverFromJson(coverAsString);
            }
        }
    }

    private void tryInitEdition() {
        try {
            // A missing edition is only logged; the reader then waits for an EditionParsedEvent to
            // supply it.
            mEdition = DatabaseHelper.getEdition(mCover.mEditionId);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInitEdition ::" + e.getMessage());
        }
    }

    private void initViews() {
        // Order matters: initViewPager must precede initSlidingMenu and initViewPagerAdapter,
        // which both use mViewPager.
        initBackgroundColor();
        initBookmarkButton();
        initViewPager();
        initSlidingMenu();
        initViewPagerAdapter();
        initJumpToPaymentButton();
    }

    private void initBackgroundColor() {
        mLayout.findViewById(R.id.reader_fragment_container).setBackgroundColor(
                PreferencesHelper.getReaderBackgroundColor());
    }

    private void initBookmarkButton() {
        mBookmarkButton = (PmxBookmarkButton) mLayout.findViewById(R.id.page_bookmark_button);
    }

    private void initSlidingMenu() {
        // Casts the host activity, so this fragment only works inside a ReaderActivity.
        mSlidingMenu = ((ReaderActivity) getActivity()).getSlidingMenu();

        mSlidingMenu.addIgnoredView(mViewPager); // used to disable sliding menu on ViewPager touch
    }

    private void initViewPager() {
        mViewPager = (PmxViewPager) mLayout.findViewById(R.id.pager);
        // The fragment itself receives page selection and scroll state callbacks.
        mViewPager.setOnPageChangeListener(this); // register PagerListener
    }

    private void initViewPagerAdapter() {
        // Built with the edition read so far; refreshViewPager later feeds it a new edition with
        // refreshEdition.
        mViewPagerAdapter = new ReaderPageViewAdapter(getFragmentManager(), mContext, mEdition);
        mViewPagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {

            // Called by the adapter when a page's zoom mode changes; paging stays enabled only
            // while ZOOMED_OUT, so any zoomed state blocks swiping.
            @Override
            public void onZoomChanged(ZoomMode mode) {
                // respect whether zoom mode allows to show bookmarkImage
                mBookmarkButton.animateIfAllowed(mode);

                // prevent ViewPager from swiping if image is zoomed
                mViewPager.setPagingEnabled(mode.equals(ZoomMode.ZOOMED_OUT));
            }
        });

        mViewPager.setAdapter(mViewPagerAdapter);
    }

    private void initJumpToPaymentButton() {
        mJumpToPaymentButton = mLayout.findViewById(R.id.reader_jump_to_payment_page_button);
    }

    @Override
    public void onResume() {
        // Events that arrive while paused are not received, so the progress bar is refreshed here
        // from the files on disk.
        super.onResume();

        // register listener
        EventBusProvider.getInstance().register(this);

        updateDownloadProgressBar();
    }

    private void selectPageByIndex(int pageIndex) {
        // Example in landscape: page index 4 maps to position 2, the spread holding pages 3 and 4.
        int position = convertPageIndexToViewPagerPosition(pageIndex);

        // set Page according to viewPager position
        mViewPager.setCurrentItem(position);

    }

    /**
     * Portrait shows one page per position. Landscape shows page 0 alone at position 0, then pairs
     * (1,2), (3,4) and so on: index 0 gives 0, even index n gives n/2, odd index n gives n/2+1 (3
     * gives 2, 2 gives 1).
     */
    private int convertPageIndexToViewPagerPosition(int pageIndex) {
        if (mIsPortrait) {
            return pageIndex;
        }

        return pageIndex == 0 ? 0 : (pageIndex % 2 == 0 ? pageIndex / 2 : pageIndex / 2 + 1);
    }

    /*
	 * PagerListener
	 */

    @Override
    public void onPageScrollStateChanged(int state) {
        // handleScrollState runs before mScrollState is updated, so isScrollStateSettling still
        // reports the state before this change.
        handleScrollState(state);
        mScrollState = state;
    }

    private void handleScrollState(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            handleOpenMenu();
        }
    }

    /**
     * Toggles the menu when scrolling goes idle, the previous state was not settling, the
     * edition's current page index (0 if none) is above 0, and the edition is not a preview.
     * mEdition is dereferenced here without a null check.
     */
    private void handleOpenMenu() {
        if (!isScrollStateSettling()
                && mEdition.getCurrentPageIndex(0) > 0
                && !isPreview()) {

            mSlidingMenu.toggle(); // open/close left hand menu
        }
    }

    private boolean isScrollStateSettling() {
        return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    /**
     * False while no edition is loaded.
     */
    private boolean isPreview() {
        return mEdition != null && mEdition.mIsPreview;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page bookkeeping runs at once; widget animation and high quality loading wait a
        // second.
        setPageSelected(position);
        startDelayedActions();
    }

    private void setPageSelected(int viewPagerPosition) {
        // Stores the page index, not the pager position: landscape position 3 is saved as page 5.
        AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId,
                convertViewPagerPositionToPageIndex(viewPagerPosition));

        setPageToEditionByPosition(viewPagerPosition);

        // Must follow setPageToEditionByPosition, since the payment and bookmark checks read the
        // edition's current page.
        handlePaymentPageIfPossible();
        handlePaymentButtonVisibility(); // toggle "Jump to Payment Page" Button
        setToolbarPageSelected(viewPagerPosition);
        setPageToHighPriorityDownloadIfNeeded();
        handleLogFlurryEventShowPage();
    }

    private void setPageToEditionByPosition(int viewPagerPosition) {
        int pageIndex = convertViewPagerPositionToPageIndex(viewPagerPosition);

        // set Page according to viewPager position
        mEdition.setCurrentPage(pageIndex);
    }

    private int convertViewPagerPositionToPageIndex(int viewPagerPosition) {
        // Inverse of convertPageIndexToViewPagerPosition: landscape position 0 gives 0, any other
        // position p gives the left page of its spread, 2p-1 (position 2 gives page 3); portrait
        // returns the position unchanged.
        return !mIsPortrait ? viewPagerPosition == 0 ? 0 : viewPagerPosition * 2 - 1 : viewPagerPosition;
    }

    private void handlePaymentPageIfPossible() {
        if (mEdition != null) {
            handlePaymentPage();
        }
    }

    private void handlePaymentPage() {
        // On the payment page the bookmark button is hidden and the jump button removed; on any
        // other page the bookmark button is positioned, shown and synced with the database.
        if (mEdition.isCurPagePayment()) {
            mBookmarkButton.hide();

            handleSetPaymentTitleToOpenedBySearch();
            hideJumpToPaymentButton();
            handleLogPaymentPage();
        } else {
            handleBookmarkButton();
        }
    }

    private void hideJumpToPaymentButton() {
        mJumpToPaymentButton.setVisibility(View.GONE); // jump button is not allowed
    }

    private void handleSetPaymentTitleToOpenedBySearch() {
        // Reads the search extra without removing it, so this holds only until
        // getSearchResultFromIntent has consumed it.
        if (isOpenedBySearch()) {
            setPaymentTitleToOpenedBySearch();
        }
    }

    private void setPaymentTitleToOpenedBySearch() {
        mViewPagerAdapter.setPaymentPageTitle(R.string.paymentpage_search_text);
        mViewPagerAdapter.notifyDataSetChanged();
    }

    private boolean isOpenedBySearch() {
        // Presence of a non-empty search result extra is the only test; the JSON is not parsed
        // here.
        String searchResultAsJson = getActivity().getIntent().getStringExtra(ReaderActivity.INTENT_KEY_SEARCH_RESULT);
        return !TextUtils.isEmpty(searchResultAsJson);
    }

    private void handleLogPaymentPage() {
        // The last value records how the payment page was reached: by a search result or by
        // paging.
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, isOpenedBySearch()
                ? "search"
                : "pageSlide");
    }

    private void handleBookmarkButton() {
        handleBookmarkPositionInLandscape();
        showBookmarkButtonIfAllowed();
        tryHandleBookmarkSelectionAsync();
    }

    private void handleBookmarkPositionInLandscape() {
        // A last page shown alone in landscape uses a separate bookmark position.
        if (isLastPageInLandscape()) {
            mBookmarkButton.setLastPagePosition();
        } else {
            mBookmarkButton.setNormalPagePosition();
        }
    }

    private boolean isLastPageInLandscape() {
        // True for a landscape last page that is not also the first page.
        return !mIsPortrait && mEdition.isCurrentPageLastPage() && !mEdition.isCurrentPageFirstPage();
    }

    public void showBookmarkButtonIfAllowed() {
        mBookmarkButton.showIfAllowed();
    }

    public void tryHandleBookmarkSelectionAsync() {
        try {
            handleBookmarkSelectionAsync();
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleBookmarkSelectionAsync ::", e);
        }
    }

    /**
     * The database lookup runs in the background and the button's selected state is set when the
     * listener fires; throws if the edition has no current page.
     */
    private void handleBookmarkSelectionAsync() throws PageNotFoundException {
        // compute in background task
        AsyncDatabaseHelper.isPageBookmarked(mEdition.getCurrentPage(),
                new AutomatikInvokerTaskListener<Boolean>() {

                    @Override
                    public void onTaskFinished(Boolean isBookmarked) {
                        // Sets the selected state to match whether the database holds a bookmark
                        // for the page.
                        mBookmarkButton.setSelected(isBookmarked);
                    }
                });
    }

    private void handlePaymentButtonVisibility() {
        // Shown only for a preview edition on a non-payment page; hidden in every other case,
        // including while no edition is loaded.
        if (isPreview() && !mEdition.isCurPagePayment()) {
            mJumpToPaymentButton.setVisibility(View.VISIBLE); // can only be visible if Edition is preview

        } else {
            mJumpToPaymentButton.setVisibility(View.GONE);
        }
    }

    private void setToolbarPageSelected(int position) {
        // Toolbar listeners receive the page index, not the pager position.
        EventBusProvider.getInstance().post(
                new PageSelectedEvent(convertViewPagerPositionToPageIndex(position)));
    }

    private void setPageToHighPriorityDownloadIfNeeded() {
        // set Page to High Priority of DownloadThread to fast have content
        if (mDownloadManager.isDownloadRunning(mEdition.mId)) {
            // Only while this edition is still downloading is the newly shown page moved ahead in
            // the queue.
            trySetPageToHighPriorityDownload();
        }
    }

    private void trySetPageToHighPriorityDownload() {
        try {
            // A missing current page is logged and the download order stays as it was.
            mDownloadManager.setPageToHighPriority(mEdition.getCurrentPageId());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetPageToHighPriorityDownload ::" + e, e);
        }
    }

    private void handleLogFlurryEventShowPage() {
        // Ends the timer of the previous page before a new one starts, so each page's display time
        // is measured separately.
        FlurryHelper.endTimedEvent("reader_show_page");

        if (!mEdition.isCurPagePayment()) { // don't measure duration for Payment Page
            FlurryHelper.logReaderEvent("reader_show_page", mEdition);
        }
    }

    private void startDelayedActions() {
        if (mViewPagerAdapter != null) {
            // A task that has not run yet is cancelled so a quick run of page changes does not
            // stack up delayed work; cancelling one that has run does nothing. All calls share
            // one Timer, cancelled when the fragment is destroyed.
            if (mDelayedActionsTask != null) {
                mDelayedActionsTask.cancel();
            }

            // The run is deferred one second after the last selection; a quick series of swipes
            // triggers it once.
            mDelayedActionsTask = new TimerTask() {

                @Override
                public void run() {
                    animateWidgetsAndLoadHighQualityPageOnUIThread();
                }
            };

            // Delay in milliseconds.
            mDelayedActionsTimer.schedule(mDelayedActionsTask, 1000L);
        }
    }

    private void animateWidgetsAndLoadHighQualityPageOnUIThread() {
        // The timer thread may fire after the fragment is detached; without this check
        // getActivity() could be null.
        if (isAdded()) {
            // Widget animation and image loading touch views and must run on the UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    animateWidgetsAndLoadHighQualityPage();
                }
            });
        }
    }

    private void animateWidgetsAndLoadHighQualityPage() {
        // May be null if the adapter has no current PageFragment yet.
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        if (fragment != null) {
            fragment.animateWidgetsControls();

            // A page first shown at reduced quality is decoded again at full size (inSampleSize 1)
            // once the user has stayed on it.
            if (!fragment.mImageView.mIsHighQuality) {
                // inSampleSize = 1, animate = false
                loadBitmap(fragment, 1, false);
            }
        }
    }

    /*
	 * OnPageLoadedListener
	 *
	 * Gets invoked by a worker task when an image bitmap is loaded.
	 *
	 * @see com.zaltafen.pmx_client.task.PageBitmapWorkerTask
	 */

    @Override
    public void onPageBitmapLoaded(ImageZoomView pageImage) {
        // Called by PageBitmapWorkerTask after each page image finishes loading.
        hidePageProgressContainer();
        handleBookmarkButtonPosition(pageImage);
        handleIfOpenedBySearch();
    }

    public void hidePageProgressContainer() {
        PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        if (currentFragment != null) {
            currentFragment.hideProgressContainer();
            currentFragment.hideNoNetworkText();
        }
    }

    private void handleBookmarkButtonPosition(ImageZoomView pageImage) {
        // The button position is measured from the first loaded image only; later loads keep it.
        if (!mBookmarkButton.isPositionSet()) {
            mBookmarkButton.calcPosition(pageImage);
            handleBookmarkPositionInLandscape();
            handleBookmarkButtonInAnimation();
        }
    }

    private void handleBookmarkButtonInAnimation() {
        // The entry animation is skipped on the payment page, where the button is hidden.
        if (!mEdition.isCurPagePayment()) {
            mBookmarkButton.animateInIfAllowed();
        }
    }

    private void handleIfOpenedBySearch() {
        SearchResult searchResult = getSearchResultFromIntent();

        if (searchResult != null) {
            setPaymentTitleToOpenedBySearch();
            handleSearchResultDisplay(searchResult);
        }
    }

    private SearchResult getSearchResultFromIntent() {
        // Returns null if not added or no search result is pending.
        if (isAdded()) {
            Intent intent = getActivity().getIntent();
            String searchResultAsJson = intent.getStringExtra(ReaderActivity.INTENT_KEY_SEARCH_RESULT);

            if (!TextUtils.isEmpty(searchResultAsJson)) {
                SearchResult result = GsonHelper.parseSearchResultFromJson(searchResultAsJson);

                // Removing the extra makes the search result handled once, even though
                // handleIfOpenedBySearch runs after every bitmap load and after each prepared
                // edition.
                intent.removeExtra(ReaderActivity.INTENT_KEY_SEARCH_RESULT);

                return result;
            }
        }

        return null;
    }

    private void handleSearchResultDisplay(SearchResult searchResult) {
        // Search results carry a 1-based page position: position 5 selects index 4, which in
        // landscape is pager position 2.
        selectPageByIndex(searchResult.mPagePosition - 1); // open the page for result
        openArticleActivity(searchResult.mTextWidgetId);
        showTextHotzoneOfSearchResult(searchResult);
    }

    private void showTextHotzoneOfSearchResult(SearchResult searchResult) {
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        if (fragment != null) {
            // Animation targets whichever fragment the adapter reports as current after the page
            // change.
            fragment.animateSearchResult(searchResult.mTextWidgetId);
        }
    }

    private void openArticleActivity(long widgetId) {
        // Text articles open only when the branding flag enables text mode.
        if (Branding.getBoolean("reader_text_mode_enabled")
                && isAdded()) {

            ActivityLauncher.launchArticleActivity(mContext, widgetId);
            FlurryHelper.logOpenTextEvent(mEdition, widgetId);
        }
    }

    @Override
    public void onPageLoadingFailed() {
    }

    private void showShortToast(int stringResId) {
        toastShort(stringResId);
    }

	/*
	 * Event Handling
	 */

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        // Events for other editions are ignored by handleResponseFromDownloadManager.
        handleResponseFromDownloadManager(event.mEdition);
    }

    private void handleResponseFromDownloadManager(Edition editionInDownload) {
        // Matches against the cover's edition id, so this works even while mEdition is still null.
        if (editionInDownload.mId == mCover.mEditionId) {
            handlePreparedEdition(editionInDownload);
        }
    }

    private void handlePreparedEdition(Edition preparedEdition) {
        // Steps run in order: the edition is installed and the pager refreshed before the jump
        // button, progress bar and search handling read mEdition.
        hideReaderProgessContainer();
        setEditionAndRefreshViewPager(preparedEdition);
        handlePaymentButtonVisibility();
        initDownloadProgressBar();
        handleIfOpenedBySearch();
    }

    public void hideReaderProgessContainer() {
        mLayout.findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
    }

    public void setEditionAndRefreshViewPager(Edition edition) {
        // Carries the page shown in the old edition over to the new one before mEdition is
        // replaced.
        trySetCurrentPageToEdition(edition);

        // From here on the new edition is the one all handlers and converters use.
        mEdition = edition;

        refreshViewPager();
    }

    private void trySetCurrentPageToEdition(Edition edition) {
        try {
            // On first load mEdition is null, so getCurrentPage throws EditionNotFoundException,
            // which falls through to the generic catch and leaves the new edition's page unset.
            edition.setCurrentPage(getCurrentPage());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
            // Runs against the old edition, since mEdition is not replaced yet; then the new
            // edition decides itself whether to move to its payment page.
            handlePaymentPageIfPossible();
            edition.setCurrentPageToPaymentIfNeeded();
        } catch (Exception e) {
            // Any other failure is logged and the new edition keeps its own current page.
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::", e);
        }
    }

    private Page getCurrentPage() throws PageNotFoundException, EditionNotFoundException {
        // Lets the caller tell a missing edition apart from a missing page.
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }

        return mEdition.getCurrentPage();
    }

    private void refreshViewPager() {
        // The adapter must hold the new edition before a page is selected in it.
        mViewPagerAdapter.refreshEdition(mEdition);

        // Without a current page, position 0 is used, which is page index 0 in both orientations.
        setInitialCurrentPageIfNeeded();
        handleCurrentPageSelection();
        handleBookmarkButtonSelectionForFirstPage();
    }

    private void setInitialCurrentPageIfNeeded() {
        if (!mEdition.isCurrentPageSet()) { // no page selected yet
            setPageToEditionByPosition(0);
        }
    }

    private void handleCurrentPageSelection() {
        // Index 0 is also written to the database, so a fresh edition records that it was opened
        // at the start.
        int pageIndex = getCurrentPageIndex();

        persistPageIndexIfZero(pageIndex);
        selectPageByIndex(pageIndex);
    }

    private int getCurrentPageIndex() {
        // -1 marks "no index in the intent" so that index 0 passed explicitly is still honoured.
        int pageIndex = getPageIndexFromIntent(-1);

        // "-1" : Not found
        if (pageIndex <= -1) {
            // On the payment page the index equals the page count, one past the last page: for 20
            // pages the index is 20, which is landscape position 10.
            pageIndex = mEdition.isCurPagePayment() ? mEdition.getPagesCount() : mEdition.getCurrentPageIndex(0);
        }
        return pageIndex;
    }

    private int getPageIndexFromIntent(int pageIndex) {
        if (isAdded()) {
            Intent intent = getActivity().getIntent();

            pageIndex = intent.getIntExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, pageIndex);
            // The extra is consumed, so the second call from
            // handleBookmarkButtonSelectionForFirstPage falls back to the edition's current page.
            intent.removeExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX);
        }

        return pageIndex;
    }

    private void persistPageIndexIfZero(int pageIndex) {
        // Index 0 may not fire onPageSelected when the pager is already at position 0, so the page
        // and its persisted index are set here.
        if (pageIndex == 0) {
            mEdition.setCurrentPage(0);
            AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, 0);
        }
    }

    private void handleBookmarkButtonSelectionForFirstPage() {
        // Page 0 may not trigger onPageSelected, so the bookmark state is loaded here instead.
        if (getCurrentPageIndex() == 0) {
            tryHandleBookmarkSelectionAsync();
        }
    }

    private void initDownloadProgressBar() {
        // The total of downloadable files becomes the bar's maximum; until this listener fires
        // mDownloadProgressBar stays null and progress updates are skipped.
        mEdition.getDownloadableFilesCountAsync(new AutomatikInvokerTaskListener<Integer>() {

            @Override
            public void onTaskFinished(Integer filesCount) {
                // The view is looked up only when the count is known, which keeps the null check
                // in updateDownloadProgressBar meaningful.
                mDownloadProgressBar = (DownloadProgressBar) mLayout.findViewById(R.id.reader_download_progress_bar);
                mDownloadProgressBar.setMax(filesCount);
            }
        });
    }

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        Edition editionWithOldContent = event.mEdition;
        handleResponseFromDownloadManager(editionWithOldContent);
    }

    @Subscribe
    public void onEditionPersistingFailed(EditionPersistingFailedEvent event) {
        toastLong(R.string.toast_error_persist_edition_failed);
        // The cached ETag for the cover's edition request URL is dropped; the same happens when
        // the request itself fails.
        ETagCache.removeETag(mCover.mEditionRequestUrl);
    }

    @Subscribe
    public void onEditionRequestFailed(EditionRequestFailedEvent event) {
        toastLong(mContext.getString(R.string.toast_error_edition_request_failed, event.mMessage));
        ETagCache.removeETag(mCover.mEditionRequestUrl);
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        // Downloads for other editions, or while no edition is loaded, are ignored.
        if (belongsEventToCurrentEdition(event)) {
            handleDownloadedPage();
        }
    }

    private boolean belongsEventToCurrentEdition(DownloadEvent event) {
        boolean belongs = false;

        try {
            // Any exception from getEditionId counts as "not this edition".
            if (mEdition != null && event.getEditionId() == mEdition.mId) {
                belongs = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: belongsEventToCurrentEdition ::", e);
        }

        return belongs;
    }

    private void handleDownloadedPage() {
        // The current page is reloaded and the bar recomputed from the files now on disk.
        refreshPage();
        updateDownloadProgressBar();
    }

    private void refreshPage() {
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        if (fragment != null) {
            // Only the current fragment is refreshed; other pages are not reloaded here.
            fragment.animateWidgetsControls();

            // A page already decoded at full quality is not decoded again.
            if (!fragment.isHighQualityLoaded()) {
                // inSampleSize = 1, animate = false
                loadBitmap(fragment, 1, false);
            }
        }
    }

    public void loadBitmap(PageFragment fragment, int inSampleSize, boolean animate) {
        // Nothing is decoded unless the page files are on disk and no earlier decoding of the same
        // image blocks it; a detached fragment is skipped too.
        if (isAllowedToLoadPage(fragment) && fragment.isAdded()) {

            // only decode & draw if they will be visible
            ImageZoomView imageView = fragment.mImageView;

            // The worker reports back through onPageBitmapLoaded, because this fragment is set as
            // its callback.
            PageBitmapWorkerTask task = new PageBitmapWorkerTask(imageView, inSampleSize, animate);
            task.setCallback(this);

            // The AsyncDrawable is given the image currently on screen as its bitmap; it links the
            // view to its worker task.
            Bitmap placeHolderBitmap = createPlaceHolderBitmap(imageView);
            AsyncDrawable<PageBitmapWorkerTask> pageAsyncDrawable =
                    new AsyncDrawable<>(getResources(), placeHolderBitmap, task);

            // Setting the drawable before starting the task attaches the task to the view, which
            // cancelPotentialWork can then see for this view.
            imageView.setImageDrawable(pageAsyncDrawable);
            imageView.measure(0, 0);

            // Both image paths are passed; in portrait or for a single page the second may be
            // null.
            Utils.executeBackgroundTask(task, new String[]{
                    fragment.mPrimeImagePath, fragment.mSecondImagePath
            });
        }
    }

    private Bitmap createPlaceHolderBitmap(ImageZoomView imageView) {
        Bitmap placeHolderBitmap = null;

        // An empty view yields a null placeholder.
        if (imageView.getDrawable() != null) {
            imageView.setDrawingCacheEnabled(true);

            // take drawing cache
            placeHolderBitmap = imageView.getDrawingCache(true);

            // if drawing cache was not used at all, draw manually
            if (placeHolderBitmap == null) {
                try {
                    // The fallback draws the view into a RGB_565 bitmap, 2 bytes per pixel: a 1080
                    // by 1920 view needs 4,147,200 bytes. On OutOfMemoryError the placeholder
                    // stays null.
                    placeHolderBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(),
                            Bitmap.Config.RGB_565);

                    Canvas canvas = new Canvas(placeHolderBitmap);
                    imageView.draw(canvas);
                } catch (OutOfMemoryError e) {
                    Log.e(LOG_TAG, "OutOfMemoryError while loading placeholder bitmap");
                }
            }
        }

        return placeHolderBitmap;
    }

    private boolean isAllowedToLoadPage(PageFragment fragment) {
        // Landscape has its own rules because a position can hold no image, one image or two.
        return mIsPortrait
                ? isAllowedToLoadPageInPortrait(fragment)
                : isAllowedToLoadPageInLandscape(fragment);
    }

    private boolean isAllowedToLoadPageInPortrait(PageFragment fragment) {
        boolean allowed = true;

        boolean isFirstPageOnDisk = fragment.mPrimeImagePath == null
                || FileHelper.isFile(fragment.mPrimeImagePath);

        // Called whether or not the file exists; its result must be true for loading to go ahead.
        boolean cancelPotentialWork = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath,
                fragment.mImageView);

        // A null prime path counts as "on disk", so in portrait only cancelPotentialWork decides
        // for an empty page.
        if (!isFirstPageOnDisk || !cancelPotentialWork) {
            allowed = false;
        }

        return allowed;
    }

    private boolean isAllowedToLoadPageInLandscape(PageFragment fragment) {
        boolean allowed = true;

        boolean isFirstPageOnDisk = fragment.mPrimeImagePath == null
                || FileHelper.isFile(fragment.mPrimeImagePath);

        boolean cancelPotentialWork = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath,
                fragment.mImageView);

        // ======== Special 2-Image case in Landscape mode ========
        if (fragment.mPrimeImagePath == null) { // Page is empty, must be the first page
            // An empty slot may load only for the first page of a loaded edition; with no edition
            // the cancel check alone decides.
            allowed = mEdition == null
                    ? cancelPotentialWork
                    : mEdition.isCurrentPageFirstPage() && cancelPotentialWork;

        } else if (fragment.mSecondImagePath == null) { // Page is single page
            // A single page needs only its one file on disk.
            allowed = isFirstPageOnDisk && cancelPotentialWork;

        } else { // Page is double page

            // A spread loads only once both of its page files are present.
            boolean isSecondPageOnDisk = FileHelper.isFile(fragment.mSecondImagePath);
            allowed = isFirstPageOnDisk && isSecondPageOnDisk && cancelPotentialWork;
        }

        return allowed;
    }

    private void updateDownloadProgressBar() {
        if (mEdition != null) {
            // The count runs in the background and is applied to the bar in the listener.
            FileHelper.getAmountOfFilesOnDiskOfEditionAsync(mEdition.mId,
                    new AutomatikInvokerTaskListener<Integer>() {

                        @Override
                        public void onTaskFinished(Integer filesOnDisk) {
                            updateDownloadProgressBar(filesOnDisk);
                        }
                    });
        }
    }

    private void updateDownloadProgressBar(int progress) {
        if (mDownloadProgressBar != null) {
            // The bar hides when files on disk equal its maximum, as when all 40 of 40 files are
            // present; below that it is shown and animated to the count.
            if (progress == mDownloadProgressBar.getMax()) {
                mDownloadProgressBar.hide();
            } else {
                mDownloadProgressBar.show();
                mDownloadProgressBar.animateProgress(progress);
            }
        }
    }

    @Subscribe
    public void onPageDownloadFailed(PageDownloadFailedEvent event) {

    }

    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event) {
        if (belongsEventToCurrentEdition(event)) {
            handleDownloadedWidget(event);
        }
    }

    private void handleDownloadedWidget(WidgetDownloadedEvent event) {
        updateDownloadProgressBar();
    }

    @Subscribe
    public void onWidgetDownloadFailed(WidgetDownloadFailedEvent event) {

    }

    @Subscribe
    public void onHotzoneClicked(HotzoneClickEvent event) {
        // The widget is read from the database by id; a missing widget is only logged.
        tryOpenWidget(event.getWidgetId());
    }

    private void tryOpenWidget(long widgetId) {
        try {
            openWidget(DatabaseHelper.getWidget(widgetId));
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, " :: tryOpenWidget :: ", e);
        }
    }

    private void openWidget(Widget widget) {
        // Any non-video widget first removes video views from the current page; a video widget
        // leaves them in place.
        removeAllVideoViewsIfNeeded(widget);

        // Each widget type has one handler; CLASSIC, GALLERY and MAPS share the widget activity,
        // and every URL-like type shares handleUrlWidget.
        switch (widget.getType()) {
            case TEXT:
                openArticleActivity(widget.mId);
                break;

            case IMAGE:
                openImageGallery(widget);
                break;

            case IMAGE_CLIPPING:
                openImageClipping(widget);
                break;

            case VIDEO:
                tryOpenVideo(widget);
                break;

            case AUDIO:
                tryOpenAudio(widget);
                break;

            case CLASSIC:
            case GALLERY:
            case MAPS:
                openWidgetActivity(widget);
                break;

            case PAGE:
                handlePageLink(widget);
                break;

            case URL_INTERN:
            case URL_EXTERN:
            case FACEBOOK:
            case TWITTER:
            case YOUTUBE:
                handleUrlWidget(widget);
                break;

            case EMAIL:
                openMailActivity(widget);
                break;

            // Types not listed fall back to inspecting the widget's content string.
            default: {
                handleDefaultWidget(widget);
                break;
            }
        }
    }

    private void removeAllVideoViewsIfNeeded(Widget widget) {
        // The current fragment is dereferenced here without a null check.
        if (widget.getType() != WidgetType.VIDEO) {
            PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
            fragment.removeAllVideoViewsIfNeeded();
        }
    }

    private void openImageGallery(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchImageGalleryActivity(mContext, widget.mId);
            FlurryHelper.logOpenImageEvent("page", mEdition, widget.mId);
        }
    }

    private void openImageClipping(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchImageClippingActivity(mContext, widget.mId);
            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
    }

    private void tryOpenVideo(Widget widget) {
        try {
            openVideo(widget);
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenVideo ::", e);
        }
    }

    private void openVideo(Widget widget) throws WidgetNotFoundException {
        mViewPagerAdapter.getCurrentFragment(PageFragment.class).handleVideoView(widget);
        FlurryHelper.logWidgetEvent(mEdition, widget);
    }

    private void tryOpenAudio(Widget widget) {
        try {
            openAudio(widget);
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenAudio ::", e);
        }
    }

    private void openAudio(Widget widget) throws WidgetNotFoundException {
        mViewPagerAdapter.getCurrentFragment(PageFragment.class).handleAudioView(widget);
        FlurryHelper.logWidgetEvent(mEdition, widget);
    }

    private void openWidgetActivity(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchWidgetActivity(mContext, widget.mId);
            FlurryHelper.logWidgetEvent(mEdition, widget);

            showToastIfNoNetwork(R.string.toast_no_network_for_classic_widget);
        }
    }

    private void showToastIfNoNetwork(int stringResId) {
        if (!NetworkHelper.isNetworkAvailable()) {
            toastLong(stringResId);
        }
    }

    private void handlePageLink(Widget widget) {
        // The widget content holds a page id as a decimal string.
        trySelectPageById(Long.valueOf(widget.mContent));
        FlurryHelper.logWidgetEvent(mEdition, widget);
    }

    private void trySelectPageById(long pageId) {
        try {
            selectPageById(pageId);
        } catch (PageNotFoundException e) {
            // A page missing from the database sends preview editions to the payment page; a full
            // edition stays where it is.
            jumpToPaymentPageIfPreview();
        }
    }

    private void jumpToPaymentPageIfPreview() {
        if (isPreview()) {
            jumpToPaymentPage();
        }
    }

    private void selectPageById(long pageId) throws PageNotFoundException {
        Page page = DatabaseHelper.getPage(pageId);
        // The page's own index goes through the orientation conversion in selectPageByIndex.
        selectPageByIndex(page.mIndex); // set Page as current Page
    }

    private void handleUrlWidget(Widget widget) {
        if (isAdded()) {
            // External-browser widgets open their content string directly; all others open the
            // in-app web view by widget id.
            if (widget.isExternalBrowserWidget()) {
                ActivityLauncher.launchExternalBrowser(mContext, widget.mContent);

            } else {
                ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
            }

            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
    }

    private void openMailActivity(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchMailActivity(mContext, widget.mContent);
            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
    }

    private void handleDefaultWidget(Widget widget) {
        String widgetContent = widget.mContent;

        // A valid URL opens the web view; content ending in index.html opens the widget activity;
        // anything else only shows a toast.
        if (URLUtil.isValidUrl(widgetContent)) { // regular Web Widget
            launchWebViewActivity(widget);

        } else if (isPathToIndexHtml(widgetContent)) {
            openWidgetActivity(widget);

        } else {
            // Nothing is opened and nothing is logged to analytics in this case.
            toastShort(R.string.toast_widget_not_found);
        }
    }

    private void launchWebViewActivity(Widget widget) {
        if (isAdded()) {
            ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
        }
    }

    private boolean isPathToIndexHtml(String widgetContent) {
        // Only the ending is tested, so any path or URL ending in index.html matches.
        return widgetContent.endsWith("index.html");
    }

    @Subscribe
    public void onToolbarImageItemClick(ToolbarImageItemClickEvent event) {
        selectPageByIndex(event.mPageIndex);
    }

    @Subscribe
    public void onToolbarBookmarkItemClick(ToolbarBookmarkItemClickEvent event) {
        selectPageByIndex(event.mPageIndex);
    }

    @Subscribe
    public void onHotzoneClickMissed(HotzoneClickMissedEvent event) {
        // Tapping outside every hotzone highlights them only if the user preference allows it.
        if (PreferencesHelper.isHotzonesHighlightedEnabled()) {
            showHotzonesAndAnimateControls();
            FlurryHelper.logReaderEvent("reader_hotzone_highlight", mEdition);
        }
    }

    public void showHotzonesAndAnimateControls() {
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        if (fragment != null) {
            // Works on the current fragment only; nothing happens before one exists.
            fragment.animateHotzones();
            fragment.animateWidgetsControls();
        }
    }

    @Subscribe
    public void onToolbarSearchResultClicked(ToolbarSearchResultClickedEvent event) {
        // Same path as a search result from the launch intent: select the page, open the article,
        // highlight the text hotzone.
        handleSearchResultDisplay(event.mSearchResult);
    }

    @Subscribe
    public void onToolbarPageClicked(ToolbarPageClickedEvent event) {
        selectPageByIndex(event.mPageIndex);
    }

    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
        // After a purchase the reader returns to the first page.
        selectPageByIndex(0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister listener
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared timer so no delayed page action runs after destruction; the timer
        // cannot be reused afterwards.
        mDelayedActionsTimer.cancel();
    }

	/*
	 * Convenience Methods
	 */

    public void startCurrentPageDownload() {
        // The download is requested first, then the current page's progress container is shown.
        tryDownloadCurrentPage();
        showPageProgressContainer();
    }

    private void tryDownloadCurrentPage() {
        try {
            handlePageDownload();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: onClickDownloadPage ::", e);
        }
    }

    private void handlePageDownload() throws Exception {
        // Throws if no edition or current page exists; tryDownloadCurrentPage logs any such
        // exception.
        Page currentPage = mEdition.getCurrentPage();

        mDownloadManager.downloadSeperatePageAsync(currentPage);

        // in landscape a spread also shows the following page
        if (Utils.isDeviceInLandscape() && currentPage.mIndex > 0) {
            // Page 0 is shown alone, so only later pages fetch a partner: current page 3 also
            // downloads page 4.
            Page secondPage = mEdition.getPage(currentPage.mIndex + 1);
            mDownloadManager.downloadSeperatePageAsync(secondPage);
        }
    }

    public void showPageProgressContainer() {
        PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        // The current fragment is dereferenced here without a null check.
        currentFragment.handleShowProgressContainer();
    }

    public void tryTogglePageBookmarkedAsync() {
        try {
            // A missing current page is logged and the button is left untouched.
            togglePageBookmarkedAsync(mEdition.getCurrentPage());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryTogglePageBookmarkedAsync ::", e);
        }
    }

    /**
     * The button flips at once, then the database decides: an existing bookmark is deleted,
     * otherwise one is created. Both paths then reload the selected state from the database, so
     * the optimistic flip is corrected if it disagreed.
     */
    private void togglePageBookmarkedAsync(Page page) {
        // immediately toggle view as user waits...
        mBookmarkButton.setSelected(!mBookmarkButton.isSelected());

        // compute
        AsyncDatabaseHelper.isPageBookmarked(page, new AutomatikInvokerTaskListener<Boolean>() {

            @Override
            public void onTaskFinished(Boolean isBookmarked) {
                // The check and the change are separate background tasks, so two quick taps may
                // both see the same state.
                if (isBookmarked) {
                    unsetPageBookmarkedAsync(page);

                } else {
                    setPageBookmarkedAsync(page);
                }
            }
        });
    }

    private void unsetPageBookmarkedAsync(Page page) {
        // compute
        AsyncDatabaseHelper.deleteBookmark(page, new AutomatikInvokerTaskListener<Void>() {

            @Override
            public void onTaskFinished(Void aVoid) {
                // Other subscribers, such as bookmark lists, are told before the button is
                // re-synced.
                EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
                // Re-reads the current page, which may differ from the page that was just
                // unbookmarked if the user has paged on.
                tryHandleBookmarkSelectionAsync();
                showShortToast(R.string.toast_bookmark_deleted);
            }
        });
    }

    private void setPageBookmarkedAsync(Page page) {
        // compute
        AsyncDatabaseHelper.createBookmark(page, new AutomatikInvokerTaskListener<Bookmark>() {

            @Override
            public void onTaskFinished(Bookmark bookmark) {
                EventBusProvider.getInstance().post(new BookmarkAddedEvent());
                // A thumbnail is generated for the new bookmark in the background.
                FileHelper.tryCreatePageBookmarkThumbnailAsync(bookmark);
                tryHandleBookmarkSelectionAsync();
                showShortToast(R.string.toast_bookmarks_added);
            }
        });

        // Logged when the creation is requested, before the database task finishes.
        FlurryHelper.logReaderEvent("reader_set_bookmarks", mEdition);
    }

    public void jumpToPaymentPage() {
        // ViewPager clamps an item past the end to the last position, so this lands on the final
        // item, the payment page.
        mViewPager.setCurrentItem(mViewPagerAdapter.getCount()); // jump to Payment Page
    }

    public boolean isViewPagerInitialized() {
        // False before onCreateView has built the adapter and while the adapter holds no pages.
        return mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 0;
    }
}
