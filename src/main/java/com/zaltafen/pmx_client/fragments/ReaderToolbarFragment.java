/*
 * Drives the reader's side panel, which shows one list at a time (pages, bookmarks, image widgets,
 * search results or special interests for sharing), each through its own adapter that
 * initToolbarAdapter builds and installs. Page and image lists are filled from the database when
 * no Edition is held, and from the in-memory Edition once one arrives via EditionParsedEvent,
 * EditionDidNotChangeEvent or setEdition. Toolbar clicks and data updates arrive as bus events,
 * which the fragment receives only between onResume and onPause. List taps reach the onClick
 * callbacks through ToolbarListItemClickHandler, and those callbacks mostly post navigation events
 * back onto the bus. Preview editions also get a remaining-pages footer under the page list and a
 * visible payment icon.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarkAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.ToolbarListItemClickHandler;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.ProgressCircleView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar Fragment for the ReaderActivity for navigating through pages, bookmarks and images within the Edition itself
 */
public class ReaderToolbarFragment extends ShareFacebookFragment implements
        ToolbarListItemClickHandler.OnToolbarListItemClickListener,
        ToolbarListItemClickHandler.OnToolbarListItemLongClickListener {

    /**
     * Parsed from the host Activity's intent extras in onCreate and left null when there are no
     * extras; its mEditionId keys every database query here and filters the widget and thumbnail
     * events.
     */
    private Cover mCover;
    private ListView mListView;
    private TextView mEmptyTextView;
    private EditText mSearchInput;
    private RelativeLayout mSharingContainer;
    private ToolbarListItemClickHandler mToolbarListItemClickHandler;
    /**
     * The toolbar icon currently drawn as selected; setToolbarIconSelected deselects it before
     * replacing it, so it is first set in initToolbarIcons.
     */
    private View mSelectedIconView;
    /**
     * Text last submitted with the keyboard's search action; the background search reads it, and
     * so does the no-results message.
     */
    private String mSearchPhrase;
    /**
     * Replaced on every initToolbarAdapter call; the async callbacks check its type before
     * writing, so a late result for a list type that is no longer shown is dropped.
     */
    private BaseToolbarAdapter mListAdapter;
    /**
     * Null until an edition event or setEdition supplies one; while null, pages load from the
     * database and isPreview() returns false.
     */
    private Edition mEdition;
    /**
     * Inflated lazily once by initPreviewFooterView and reused, so add and remove always refer to
     * the same view instance.
     */
    private View mPreviewFooterView;
    private TextView mToolbarTitle;
    private View mPaymentIcon;
    private ProgressCircleView mProgressCircle;

    /**
     * Static, so the last chosen list type outlives this fragment instance and initViews reopens
     * that tab when views are rebuilt; PAGE is the default.
     */
    public static ToolbarAdapterType mSelectedAdapterType = ToolbarAdapterType.PAGE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, because initViews loads data keyed by mCover.mEditionId.
        initIntentExtras();
    }

    /**
     * Reads the Cover passed in with the Intent extras of the hosting Activity
     */
    private void initIntentExtras() {
        Bundle bundle = getActivity().getIntent().getExtras();

        if (bundle != null) {
            String coverAsString = bundle.getString(ReaderActivity.INTENT_KEY_COVER);
            mCover = GsonHelper.parseCoverFromJson(coverAsString);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus registration is tied to the visible lifecycle; events posted while the fragment is
        // paused never reach these subscribers.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_navigation_layout, null);
        initViews(view);

        return view;
    }

    /**
     * Order matters: the empty text, list, title and progress circle must exist before
     * initToolbarAdapter uses them; initToolbarIcons needs mListAdapter for the icon id, and
     * initSharing reads the restored mSelectedAdapterType.
     */
    private void initViews(View view) {
        initEmptyTextView(view);
        initListView(view);
        initTitle(view);
        initProgressCircle(view);
        initSearchInput(view);
        initToolbarAdapter(mSelectedAdapterType);
        initToolbarIcons(view);
        initSharing(view);

        applyBrandingSettings(view);
    }

    private void initEmptyTextView(View view) {
        mEmptyTextView = (TextView) view.findViewById(R.id.reader_toolbar_empty_text);
    }

    private void initListView(View view) {
        mListView = (ListView) view.findViewById(R.id.reader_toolbar_list);
        // The fragment is both click and long-click listener; the handler picks the matching
        // callback from the adapter type set in initToolbarAdapter.
        mToolbarListItemClickHandler = new ToolbarListItemClickHandler(this, this);
        mListView.setOnItemClickListener(mToolbarListItemClickHandler);
        mListView.setOnItemLongClickListener(mToolbarListItemClickHandler);
    }

    private void initTitle(View view) {
        mToolbarTitle = (TextView) view.findViewById(R.id.reader_toolbar_title);
    }

    private void initProgressCircle(View view) {
        mProgressCircle = (ProgressCircleView) view.findViewById(R.id.reader_toolbar_progress_circle);
    }

    private void initSearchInput(View view) {
        mSearchInput = (EditText) view.findViewById(R.id.reader_toolbar_search_input);
        // The search field is visible only when the restored tab is SEARCH.
        mSearchInput.setVisibility(mSelectedAdapterType == ToolbarAdapterType.SEARCH ? View.VISIBLE : View.GONE);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isHandled = false;

                // Only the search action is consumed; for any other action false is returned and
                // the editor's default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    mSearchPhrase = mSearchInput.getText().toString();
                    handleSearchPhrase();

                    isHandled = true;
                }

                return isHandled;
            }

        });
    }

    private void handleSearchPhrase() {
        // At least three characters are required: "ab" shows a toast and "abc" starts a search;
        // the keyboard is dismissed either way.
        if (mSearchPhrase.length() > 2) {
            doSearch();
        } else {
            toastLong(R.string.toast_search_phrase_not_valid);
        }

        UiUtils.dismissKeyboard(mContext, mSearchInput);
    }

    private void doSearch() {
        // The blocking progress dialog stays up until onPostExecute dismisses it.
        ProgressDialogHelper.show(mContext, false);

        @SuppressWarnings("unchecked")
        AsyncTask<Void, Void, List<SearchResult>> task = new AsyncTask<Void, Void, List<SearchResult>>() {

            @Override
            protected List<SearchResult> doInBackground(Void... params) {

                SearchHelper searchHelper = new SearchHelper();
                // Runs off the main thread and reads mSearchPhrase as it is when the task
                // executes.
                return searchHelper.getSearchResultsOfEdition(mCover.mEditionId, mSearchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> result) {
                super.onPostExecute(result);

                // onPostExecute runs on the UI thread, so the empty text and adapter can be
                // updated directly.
                handleSetSearchResultsToSearchAdapter(result);

                ProgressDialogHelper.dismiss();
            }

        };

        Utils.executeBackgroundTask(task);
    }

    private void handleSetSearchResultsToSearchAdapter(List<SearchResult> results) {
        // The no-results message is formatted with the submitted phrase.
        handleEmptyTextVisibility(results, getString(R.string.no_search_results, mSearchPhrase));
        setSearchResultsToAdapter(results);
    }

    /**
     * The String overload serves formatted messages; the int overload below also dismisses the
     * progress circle.
     */
    private void handleEmptyTextVisibility(List items, String emptyText) {
        if (items.isEmpty()) {
            showEmptyText(emptyText);
        } else {
            hideEmptyTextView();
        }
    }

    private void showEmptyText(String text) {
        mEmptyTextView.setText(text);
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    private void setSearchResultsToAdapter(List<SearchResult> results) {
        // If the user switched to another tab while the search ran, the results are discarded.
        if (mListAdapter instanceof ToolbarSearchAdapter) {
            ((ToolbarSearchAdapter) mListAdapter).setItems(results);
        }
    }

    private void initToolbarAdapter(ToolbarAdapterType adapterType) {
        // Recorded statically before building, so the next view creation restores this tab.
        mSelectedAdapterType = adapterType;

        // setToolbarAdapter clears the footer for non-page types; the footer is then prepared and
        // added before setAdapter, which ListView required before KitKat.
        setToolbarAdapter(adapterType);
        initPreviewFooterView();
        handleFooterViewInitial();
        mListView.setAdapter(mListAdapter);

        // The title text comes from the adapter, so it changes with the selected tab.
        mToolbarTitle.setText(mListAdapter.getTitle());

        // Keeps the click handler's dispatch in step with the newly installed adapter.
        mToolbarListItemClickHandler.setAdapterType(mListAdapter.getAdapterType());
    }

    /**
     * With no edition yet, the footer is added as if previewing; a full edition removes it.
     * addPreviewFooter still adds nothing unless the page adapter is installed.
     */
    private void handleFooterViewInitial() {

        if (mEdition == null) {
            addPreviewFooter(true);
        } else if (!isPreview()) {
            removePreviewFooter();
        } else {
            addPreviewFooter(true);
        }
    }

    /**
     * Every non-page type drops the preview footer first; PAGE deliberately falls through to
     * default.
     */
    private void setToolbarAdapter(ToolbarAdapterType adapterType) {

        switch (adapterType) {

        case IMAGE:
            removePreviewFooter();
            setToolbarImageAdapter();
            break;

        case SEARCH:
            removePreviewFooter();
            setToolbarSearchAdapter();
            break;

        case BOOKMARK:
            removePreviewFooter();
            setToolbarBookmarkAdapter();
            break;

        case SHARING:
            removePreviewFooter();
            setToolbarSpecialInterestAdapter();
            break;

        case PAGE:

        default:
            setToolbarPageAdapter();
            break;
        }
    }

    /**
     * An empty adapter is installed at once so the list has something to show while the database
     * query runs.
     */
    private void setToolbarBookmarkAdapter() {
        showProgressCircle();

        mListAdapter = new ToolbarBookmarkAdapter(new ArrayList<Bookmark>());

        refreshBookmarks();
    }

    /**
     * Public method for refreshing the Bookmarks list adapter.
     */
    public void refreshBookmarks() {
        // The callback fills the list only if the bookmark adapter is still installed, but it
        // dismisses the progress circle in every case.
        AsyncDatabaseHelper.getBookmarksOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Bookmark>>() {

            @Override
            public void onTaskFinished(List<Bookmark> result) {
                handleSetBookmarksToAdapter(result);

                dismissProgressCircle();
            }

        });
    }

    private void handleSetBookmarksToAdapter(List<Bookmark> bookmarks) {
        if (mListAdapter instanceof ToolbarBookmarkAdapter) {
            ((ToolbarBookmarkAdapter) mListAdapter).setItems(bookmarks);

            // An empty bookmark list shows the no-bookmarks message in place of rows.
            handleEmptyTextVisibility(bookmarks, R.string.no_bookmarks_set_reader);
        }
    }

    private void handleEmptyTextVisibility(List items, int stringResId) {
        if (items.isEmpty()) {
            showEmptyText(stringResId);
        } else {
            hideEmptyTextView();
        }
    }

    /**
     * This overload also ends loading, because it is used where a load finished with nothing to
     * show.
     */
    private void showEmptyText(int stringResId) {
        mEmptyTextView.setText(stringResId);
        mEmptyTextView.setVisibility(View.VISIBLE);

        dismissProgressCircle();
    }

    private void hideEmptyTextView() {
        mEmptyTextView.setVisibility(View.GONE);
    }

    private void dismissProgressCircle() {
        // Dismissing only a visible circle lets callers run this after any load without checking
        // first.
        if (mProgressCircle.isVisible()) {
            mProgressCircle.dismiss();
        }
    }

    private void setToolbarImageAdapter() {
        showProgressCircle();
        mListAdapter = new ToolbarImageAdapter(new ArrayList<Widget>());

        refreshImagesFromDb();
    }

    /**
     * The image tab always loads from the database first; handleRefreshListItems later replaces
     * the rows from the edition once one arrives.
     */
    private void refreshImagesFromDb() {
        AsyncDatabaseHelper.getImageWidgetsOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Widget>>() {

            @Override
            public void onTaskFinished(List<Widget> imageWidgets) {
                handleSetImagesToAdapter(imageWidgets);
            }

        });
    }

    private void handleSetImagesToAdapter(List<Widget> imageWidgets) {
        // With no images the message is shown and the adapter stays empty; otherwise the progress
        // circle is dismissed only if the image adapter is still current.
        if (imageWidgets.isEmpty()) {
            showEmptyText(R.string.no_images_available);
        } else {
            setImagesToAdapter(imageWidgets);
        }
    }

    private void setImagesToAdapter(List<Widget> imageWidgets) {
        if (mListAdapter instanceof ToolbarImageAdapter) {
            ((ToolbarImageAdapter) mListAdapter).setItems(imageWidgets);

            dismissProgressCircle();
        }
    }

    /**
     * The search list starts empty with nothing loading; rows appear only after a phrase is
     * submitted.
     */
    private void setToolbarSearchAdapter() {
        mListAdapter = new ToolbarSearchAdapter();
        hideEmptyTextView();
        dismissProgressCircle();
    }

    private void setToolbarSpecialInterestAdapter() {
        showProgressCircle();
        mListAdapter = new ToolbarSpecialInterestsAdapter(new ArrayList<SpecialInterest>());

        // This query takes no edition id, so the same list is shown for every edition.
        AsyncDatabaseHelper.getSpecialInterests(new AutomatikInvokerTaskListener<List<SpecialInterest>>() {

            @Override
            public void onTaskFinished(List<SpecialInterest> specialInterests) {
                setSpecialInterestsToAdapter(specialInterests);

                dismissProgressCircle();
            }
        });
    }

    private void setSpecialInterestsToAdapter(List<SpecialInterest> result) {
        if (mListAdapter instanceof ToolbarSpecialInterestsAdapter) {
            ((ToolbarSpecialInterestsAdapter) mListAdapter).setItems(result);
        }
    }

    /**
     * With an edition in memory, pages are shown at once; otherwise they are read from the
     * database.
     */
    private void setToolbarPageAdapter() {

        if (mEdition == null) {
            setToolbarPageAdapterAsync();
        } else {
            mListAdapter = new ToolbarPageAdapter(mListView.getContext(), mEdition.getPages(), mCover.mEditionId);
            hideEmptyTextView();
            dismissProgressCircle();
        }
    }

    private void setToolbarPageAdapterAsync() {
        showProgressCircle();

        // Starts empty; setPagesToAdapter fills it when the query returns.
        mListAdapter = new ToolbarPageAdapter(mListView.getContext(), new ArrayList<Page>(), mCover.mEditionId);

        AsyncDatabaseHelper.getPagesOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Page>>() {

            @Override
            public void onTaskFinished(List<Page> pages) {
                setPagesToAdapter(pages);
                // If the database returns no pages, the circle keeps spinning until an edition
                // arrives and refreshPagesFromEdition dismisses it.
                dismissProgressCircleIfPagesAvailable(pages);
            }
        });
    }

    private void setPagesToAdapter(List<Page> result) {
        if (mListAdapter instanceof ToolbarPageAdapter) {
            ((ToolbarPageAdapter) mListAdapter).setItems(result);
        }
    }

    private void dismissProgressCircleIfPagesAvailable(List<Page> pages) {
        if (!Utils.isCollectionEmpty(pages)) {
            dismissProgressCircle();
        }
    }

    private void initToolbarIcons(View view) {
        // The restored tab's icon is found by the id its adapter reports; passing the same view to
        // setToolbarIconSelected just ends with it selected.
        mSelectedIconView = getSelectedToolbarIcon(view);
        setToolbarIconSelected(mSelectedIconView);

        initPaymentIcon(view);
    }

    private IconView getSelectedToolbarIcon(View view) {
        int id = mListAdapter.getToolbarIconId();
        return (IconView) view.findViewById(id);
    }

    private void setToolbarIconSelected(View clickedToolbarIcon) {
        // Deselect the old icon before switching, so exactly one icon is highlighted; when the
        // same view is passed, it ends up selected.
        mSelectedIconView.setSelected(false);
        mSelectedIconView = clickedToolbarIcon;
        mSelectedIconView.setSelected(true);
    }

    private void initPaymentIcon(View view) {
        mPaymentIcon = view.findViewById(R.id.toolbar_button_payment);
    }

    private void initSharing(View view) {
        mSharingContainer = (RelativeLayout) view.findViewById(R.id.reader_toolbar_header);

        // The email and Facebook buttons in the sharing header are shown or hidden by branding
        // flags.
        setVisibility(mSharingContainer.findViewById(R.id.sharing_fragment_email_button), Branding.getVisibilityForBoolean("sharing_email_enabled"));
        setVisibility(mSharingContainer.findViewById(R.id.sharing_fragment_facebook_button), Branding.getVisibilityForBoolean("sharing_facebook_enabled"));

        // The sharing header is shown only when the restored tab is SHARING.
        mSharingContainer.setVisibility(mSelectedAdapterType == ToolbarAdapterType.SHARING ? View.VISIBLE : View.GONE);
    }

    private void applyBrandingSettings(View view) {
        // Each optional toolbar button is shown or hidden by a branding flag; the pages and
        // payment buttons are not affected here.
        setVisibility(view.findViewById(R.id.toolbar_button_bookmark), Branding.getVisibilityForBoolean("bookmarks_enabled"));
        setVisibility(view.findViewById(R.id.toolbar_button_help), Branding.getVisibilityForBoolean("help_enabled"));
        setVisibility(view.findViewById(R.id.toolbar_button_share), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(view.findViewById(R.id.toolbar_button_image), Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
        setVisibility(view.findViewById(R.id.toolbar_button_search), Branding.getVisibilityForBoolean("search_enabled"));

    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    private void showProgressCircle() {
        // Loading and the empty message never show together.
        hideEmptyTextView();

        mProgressCircle.show();
    }

    /**
     * Each toolbar click handler follows the same steps: highlight the clicked icon carried by the
     * event, rebuild the list for that type, then set the search field and sharing header to
     * match.
     */
    @Subscribe
    public void onClickToolbarSearch(OnClickToolbarSearchEvent event) {
        setToolbarIconSelected(event.mView);

        initToolbarAdapter(ToolbarAdapterType.SEARCH);
        showSearchInput();
        hideSharing();
    }

    private void showSearchInput() {
        mSearchInput.setVisibility(View.VISIBLE);
        // Focus is requested first so the keyboard opens for this field.
        mSearchInput.requestFocus();

        UiUtils.showKeyBoard(mContext, mSearchInput);
    }

    @Subscribe
    public void onClickToolbarBookmarks(OnClickToolbarBookmarksEvent event) {
        setToolbarIconSelected(event.mView);

        initToolbarAdapter(ToolbarAdapterType.BOOKMARK);

        hideSearchInput();
        hideSharing();

        FlurryHelper.logReaderEvent("reader_show_bookmarks", mEdition);
    }

    private void hideSearchInput() {
        // INVISIBLE keeps the field's space in the layout, unlike the GONE used when the views are
        // built.
        mSearchInput.setVisibility(View.INVISIBLE);
    }

    @Subscribe
    public void onClickToolbarPages(OnClickToolbarPagesEvent event) {
        setToolbarIconSelected(event.mView);

        initToolbarAdapter(ToolbarAdapterType.PAGE);
        hideSearchInput();
        hideSharing();

        FlurryHelper.logReaderEvent("reader_show_pages", mEdition);
    }

    @Subscribe
    public void onClickToolbarImageGallery(OnClickToolbarImageGalleryEvent event) {
        setToolbarIconSelected(event.mView);

        initToolbarAdapter(ToolbarAdapterType.IMAGE);
        hideSearchInput();
        hideSharing();

        FlurryHelper.logReaderEvent("reader_show_image_gallery", mEdition);
    }

    @Subscribe
    public void onClickToolbarSharing(OnClickToolbarSharingEvent event) {
        setToolbarIconSelected(event.mView);

        initToolbarAdapter(ToolbarAdapterType.SHARING);
        showSharing();
        hideSearchInput();

        FlurryHelper.logReaderEvent("reader_show_sharing", mEdition);
    }

    @Subscribe
    public void onClickFacebookSharing(FacebookShareEvent event) {
        // postOnFacebookWall comes from ShareFacebookFragment.
        trySendFacebookShareIntent();
    }

    private void trySendFacebookShareIntent() {
        try {
            postOnFacebookWall();
            FlurryHelper.logEvent("share_facebook", "reader");
        } catch (FacebookException e) {
            toastLong(R.string.toast_facebook_not_installed);
        }
    }

    private void hideSharing() {
        mSharingContainer.setVisibility(View.GONE);
    }

    private void showSharing() {
        mSharingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickSearchItem(AdapterView<?> parent, View view, int position, long id) {
        // The result is read from the clicked view's own adapter and posted so the reader can
        // navigate to it.
        SearchResult searchResult = (SearchResult) parent.getAdapter().getItem(position);
        EventBusProvider.getInstance().post(new ToolbarSearchResultClickedEvent(searchResult));
    }

    @Override
    public void onClickImageItem(AdapterView<?> parent, View view, int position, long id) {
        // The gallery is launched with the row id before the event is posted, so it opens even if
        // posting fails.
        ActivityLauncher.launchImageGalleryActivity(mContext, id);

        tryPostImageItemClickEvent(position);
    }

    private void tryPostImageItemClickEvent(int position) {
        try {
            postImageItemClickEvent(position);
        } catch (Exception e) {
            // Any failure, including a widget without a page, is logged and swallowed so the click
            // never crashes the panel.
            Log.e(LOG_TAG, ":: tryPostImageItemClickEvent ::", e);
        }
    }

    private void postImageItemClickEvent(int position) throws PageNotFoundException {
        Widget widget = (Widget) mListView.getAdapter().getItem(position);

        EventBusProvider.getInstance().post(new ToolbarImageItemClickEvent(widget.getPageIndex()));

        // Logged only after the page-index event has been posted.
        FlurryHelper.logOpenImageEvent("navigation", mEdition, widget.mId);
    }

    @Override
    public void onClickBookmarkItem(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = mListView.getAdapter();

        // Taps count only while the bookmark adapter is installed.
        if (adapter instanceof ToolbarBookmarkAdapter) {
            ToolbarBookmarkAdapter bookmarksAdapter = (ToolbarBookmarkAdapter) adapter;

            // A long press toggles delete mode; in that mode a tap deletes the bookmark, otherwise
            // it navigates to the bookmark's page.
            if (bookmarksAdapter.isInDeleteMode()) {
                tryDeleteBookmark(position, bookmarksAdapter);
            } else {
                tryGoToPage(position, bookmarksAdapter);
            }
        }
    }

    private void tryDeleteBookmark(int position, ToolbarBookmarkAdapter bookmarksAdapter) {
        try {
            deleteBookmark(position, bookmarksAdapter);
        } catch (Exception e) {
            // Deletion failures are logged and the list is left as it was.
            Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
        }
    }

    /**
     * Method for deleting Bookmarks from the local DB
     */
    private void deleteBookmark(int position, ToolbarBookmarkAdapter bookmarksAdapter) throws PageNotFoundException,
            BookmarkNotFoundException, EditionNotFoundException {
        // Removes the bookmark from the database, shows the no-bookmarks text if the adapter now
        // reports empty, then posts BookmarkDeletedEvent on the bus.
        Bookmark bookmark = bookmarksAdapter.getItem(position);

        DatabaseHelper.deleteBookmark(bookmark);

        showNoBookmarksTextIfNeeded();
        EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
    }

    private void showNoBookmarksTextIfNeeded() {
        if (mListAdapter instanceof ToolbarBookmarkAdapter) {

            if (mListAdapter.isEmpty()) {
                showEmptyText(R.string.no_bookmarks_set_reader);
            }
        }
    }

    /**
     * A bookmark whose page cannot be found falls back to the payment page, and only in preview
     * mode.
     */
    private void tryGoToPage(int position, ToolbarBookmarkAdapter bookmarksAdapter) {
        try {
            goToPage(position, bookmarksAdapter);
        } catch (PageNotFoundException e) {
            goToPaymentPageIfPreview();
        }
    }

    /**
     * Method for navigating to the correct Page, depending on the selected Bookmark
     */
    private void goToPage(int position, ToolbarBookmarkAdapter bookmarksAdapter) throws PageNotFoundException {
        int pageIndex = bookmarksAdapter.getPageIndex(position);
        // The reader, not this fragment, moves to the page named in the event.
        EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(pageIndex));
    }

    private void goToPaymentPageIfPreview() {
        if (isPreview()) {
            // The payment page follows the edition's pages: with 5 pages the posted index is 5.
            // Outside preview mode, a bookmark whose page is missing does nothing.
            int paymentPageIndex = mEdition.getPagesCount();
            EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(paymentPageIndex));
        }
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        handleResponseFromDownloadManager(event.mEdition);
    }

    /**
     * mEdition is stored first because each of the steps below calls isPreview(), which reads it.
     */
    private void handleResponseFromDownloadManager(Edition edition) {
        mEdition = edition;

        handleFooterViewIfPreview();
        handleRefreshListItems();
        handlePaymentIconVisibility();
    }

    private void handleFooterViewIfPreview() {
        if (isPreview()) {
            // The footer text is refreshed with the new remaining-page count before it is added.
            initPreviewFooterView();
            addPreviewFooter(true);
        } else {
            removePreviewFooter();
        }
    }

    private void handleRefreshListItems() {
        // Only the page and image lists depend on the edition; the bookmark, search and
        // special-interest lists are left as they are.
        if (mListAdapter instanceof ToolbarPageAdapter) {
            refreshPagesFromEdition();
        } else if (mListAdapter instanceof ToolbarImageAdapter) {
            refreshImagesFromEdition();
        }
    }

    private void refreshPagesFromEdition() {
        // The edition's pages replace whatever the database load supplied.
        List<Page> pages = mEdition.getPages();
        ((ToolbarPageAdapter) mListAdapter).setItems(pages);
        dismissProgressCircle();
    }

    private void refreshImagesFromEdition() {
        List<Widget> imageWidgets = mEdition.getImageWidgets();
        ((ToolbarImageAdapter) mListAdapter).setItems(imageWidgets);
        // Both the progress circle and any empty message from the database load are cleared.
        dismissProgressCircle();
        hideEmptyTextView();
    }

    private void handlePaymentIconVisibility() {
        // The payment icon is visible only for preview editions.
        if (isPreview()) {
            mPaymentIcon.setVisibility(View.VISIBLE);
        } else {
            mPaymentIcon.setVisibility(View.GONE);
        }
    }

    private void initPreviewFooterView() {
        if (mPreviewFooterView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPreviewFooterView = inflater.inflate(R.layout.preview_footer_layout, null, false);
        }

        TextView previewFooterText = (TextView) mPreviewFooterView.findViewById(R.id.preview_footer_text);
        // The count is the edition's total pages minus the pages it contains: a total of 40 with
        // 10 present reads 30; with no edition an empty string is used.
        previewFooterText.setText(getString(R.string.preview_footer_text, mEdition != null ? mEdition.mNumberOfPages - mEdition.getPagesCount() : ""));
    }

    private void addPreviewFooter(boolean isPreview) {
        // Adds only when no footer is present yet (which prevents duplicates), the footer has been
        // inflated, and the page list is installed; every caller here passes true.
        if (mListView.getFooterViewsCount() == 0 && mPreviewFooterView != null && mListAdapter instanceof ToolbarPageAdapter) {
            if (isPreview) {
                mListView.addFooterView(mPreviewFooterView);
            }
        }
    }

    private void removePreviewFooter() {
        // Removes only when at least one footer is present and the footer view has been created.
        if (mListView.getFooterViewsCount() >= 1 && mPreviewFooterView != null) {
            mListView.removeFooterView(mPreviewFooterView);
        }
    }

    private boolean isPreview() {
        // A missing edition counts as not preview here, even though handleFooterViewInitial adds
        // the footer in that case.
        return mEdition != null && mEdition.mIsPreview;
    }

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        handleResponseFromDownloadManager(event.mEdition);
    }

    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event) {
        tryHandleDownloadedWidget(event);
    }

    private void tryHandleDownloadedWidget(WidgetDownloadedEvent event) {
        try {
            handleDownloadedWidget(event);

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleDownloadedWidget ::", e);
        }
    }

    private void handleDownloadedWidget(WidgetDownloadedEvent event) throws EditionNotFoundException,
            PageNotFoundException {
        // Reacts only while the image tab is shown and only to widgets of this cover's edition.
        if (mListAdapter instanceof ToolbarImageAdapter && event.getEditionId() == mCover.mEditionId) {
            handleRefreshVisibleImages(event);
        }
    }

    private void handleRefreshVisibleImages(WidgetDownloadedEvent event) {
        // An empty list is filled from the edition as a whole; otherwise only the rows on screen,
        // from the first visible position across the child count, are refreshed for that widget.
        if (mListAdapter.isEmpty()) {
            refreshImagesFromEdition();
        } else {
            ((ToolbarImageAdapter) mListAdapter).refreshVisibleImages(event.getWidgetId(), mListView.getFirstVisiblePosition(),
                    mListView.getChildCount());
        }
    }

    @Subscribe
    public void onPageThumbnailCreated(PageThumbnailCreatedEvent event) {
        tryHandleRefreshVisiblePages(event);
    }

    private void tryHandleRefreshVisiblePages(PageThumbnailCreatedEvent event) {

        try {
            handleRefreshVisiblePages(event);

        } catch (Exception e) {
            // Only the message is logged here, not the stack trace.
            Log.e(LOG_TAG, ":: tryHandleRefreshVisiblePages ::" + e.getMessage());
        }
    }

    private void handleRefreshVisiblePages(PageThumbnailCreatedEvent event) throws EditionNotFoundException,
            PageNotFoundException {
        // Same filter as for widgets: only the page tab, and only thumbnails of this edition.
        if (mListAdapter instanceof ToolbarPageAdapter && event.getEditionId() == mCover.mEditionId) {
            ((ToolbarPageAdapter) mListAdapter).refreshVisiblePageThumbnails(event.getPageId(),
                    mListView.getFirstVisiblePosition(), mListView.getChildCount());
        }
    }

    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        // Keeps the highlighted row in step with the page the reader has selected.
        if (mListAdapter instanceof ToolbarPageAdapter) {
            ((ToolbarPageAdapter) mListAdapter).trySelectPageIndex(event.mPageIndex);
        }
    }

    @Subscribe
    public void onScrollToPage(ScrollToPageEvent event) {
        scrollToSelectedPageIfNeeded();
    }

    private void scrollToSelectedPageIfNeeded() {
        if (mListAdapter instanceof ToolbarPageAdapter) {
            // Scrolls the selected page's row to the top of the list (offset 0) over 500 ms.
            mListView.smoothScrollToPositionFromTop(((ToolbarPageAdapter) mListAdapter).getSelectedPagePosition(), 0,
                    500);
        }
    }

    /**
     * Unlike the edition events, this only updates the footer; the list contents and the payment
     * icon are left unchanged.
     */
    public void setEdition(Edition edition) {
        mEdition = edition;
        handleFooterViewIfPreview();
    }

    @Override
    public void onLongClickSearchItem(AdapterView<?> parent, View view, int position, long id) {
        // nothing to do here (currently)
    }

    @Override
    public void onLongClickImageItem(AdapterView<?> parent, View view, int position, long id) {
        // nothing to do here (currently)
    }

    @Override
    public void onLongClickBookmarkItem(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = mListView.getAdapter();

        if (adapter instanceof ToolbarBookmarkAdapter) {
            // Delete mode is toggled only when the branding flag allows it, and only on the
            // bookmark list.
            if (Branding.getBoolean("deletion_mode_enabled")) {
                toggleDeleteMode((ToolbarBookmarkAdapter) adapter);
            }
        }
    }

    private void toggleDeleteMode(ToolbarBookmarkAdapter bookmarksAdapter) {
        bookmarksAdapter.setDeleteMode(!bookmarksAdapter.isInDeleteMode());
        // Redrawing the rows lets them change to match the new mode.
        bookmarksAdapter.notifyDataSetChanged();
    }

    /**
     * Public for the host to call; it does nothing unless the bookmark list is shown.
     */
    public void disableDeleteModeIfNeeded() {
        ListAdapter adapter = mListView.getAdapter();

        if (adapter instanceof ToolbarBookmarkAdapter) {
            ToolbarBookmarkAdapter bookmarksAdapter = (ToolbarBookmarkAdapter) adapter;
            bookmarksAdapter.setDeleteMode(false);
            bookmarksAdapter.notifyDataSetChanged();
        }
    }

}
