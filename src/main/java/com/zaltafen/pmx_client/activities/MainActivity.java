/*
 * Runs the kiosk screen. A sliding menu holds a left filter menu and a right user menu around a
 * middle fragment, which shows covers, bookmarks or search results. The field mFilterMode decides
 * which middle fragment and title are shown. Filter button clicks, category clicks, searches and
 * activity results each set mFilterMode, and some also store the selected category id in
 * preferences, before updating the middle fragment and the title. onResume registers on the event
 * bus, and onPause unregisters. onResume also asks for a profile update; when that update is
 * persisted, the kiosk is rebuilt. The activity also handles push messages, logout, purchase
 * restore and the first-start category chooser.
 */
package com.zaltafen.pmx_client.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.LeftMenuFragment;
import com.zaltafen.pmx_client.fragments.RightMenuFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.interfaces.OnCategoryClickListener;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives category clicks from the left menu, search callbacks from the search results fragment,
 * and the sliding menu's opened callback.
 */
public class MainActivity extends BaseSlidingFragmentActivity implements
		OnCategoryClickListener,
		SearchListener,
		SlidingMenu.OnOpenedListener {

	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	/**
	 * Request code for the category chooser; handleSelectedCategory only applies a chosen category
	 * for results carrying this code.
	 */
	public static final int CATEGORY_REQUEST_CODE = 789;

	/**
	 * A result returning with this code makes restartAppIfNeeded finish this activity and start a
	 * fresh MainActivity.
	 */
	public static final int DEBUG_REQUEST_CODE = 666;

	/**
	 * Intent extra holding a push message text; handlePushNotificationIntent shows it in a dialog.
	 */
	public static final String INTENT_KEY_PUSH_MESSAGE = "push_message";

	/**
	 * The filter mode is saved by its enum name and restored with FilterMode.valueOf.
	 */
	private static final String BUNDLE_KEY_FILTER_MODE = "filter_mode";

	private static final String BUNDLE_KEY_SEARCH_PHRASE = "search_phrase";

	/**
	 * Written by onSaveInstanceState; initSavedInstanceState reads only the filter mode and search
	 * phrase.
	 */
	private static final String BUNDLE_KEY_SELECTED_CATEGORY = "selected_category";

	private SlidingMenu mSlidingMenu;

	private RelativeLayout mSearchInputContainer;

	private EditText mSearchInput;

	private IconView mSearchInputIcon;

	/**
	 * Set from the search input when a search starts and restored from saved state;
	 * SearchResultsFragment receives it at construction.
	 */
	private String mSearchPhrase;

	/**
	 * Decides which middle fragment initMiddleMenuFragment shows and which title initFilterTitle
	 * sets.
	 */
	private FilterMode mFilterMode;

	/**
	 * Assigned only by initFilterMode, from preferences, and by setSelectedCategory; the all,
	 * downloaded and purchased buttons change the stored preference but not this field.
	 */
	private long mSelectedCategoryId;

	private LeftMenuFragment mLeftMenuFragment;

	private RightMenuFragment mRightMenuFragment;

	/**
	 * The fragment last passed to replaceMiddleFragment; the instanceof checks on it decide
	 * whether to reuse the shown fragment or replace it.
	 */
	private Fragment mMiddleFragment;

	private InAppBillingHelper mInAppBillingHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.empty_middle_menu_fragment);

		// The order matters. initFilterMode must run before initSavedInstanceState so that a saved
		// mode wins over the stored preference. initLeftMenuFragment must run before
		// initMiddleMenuFragment, because showing search results calls hideDeleteButton on the
		// left menu.
		tryInitServerApiUrlsIfNeeded();
		initFilterMode();
		initSavedInstanceState(savedInstanceState);
		initSlidingMenu();
		initLeftMenuFragment();
		initRightMenuFragment();
		initMiddleMenuFragment();
		initInAppBilling();
		initSearchInput();
		initFilterTitle();
		applyBrandingSettings();
		handlePushNotificationIntent(getIntent());
	}

	/**
	 * A failure is only logged and the activity keeps starting; later server calls catch
	 * ApiNotInitializedException themselves and show a toast.
	 */
	private void tryInitServerApiUrlsIfNeeded() {
		try {
			initServerApiUrlsIfNeeded();
		} catch (ApiNotInitializedException exception) {
			DebugLogger.e(exception.getMessage());
		}
	}

	/**
	 * Copies the stored API URLs into ServerUrlHolder only when none are set yet, so URLs already
	 * there are not overwritten.
	 */
	private void initServerApiUrlsIfNeeded() throws ApiNotInitializedException {
		if (ServerUrlHolder.isApiUrlsSet() == false) {
			ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
		}
	}

	/**
	 * A stored id equal to CATEGORY_ID_ALL gives ALL and any other id gives CATEGORIES. The
	 * downloaded and purchased buttons store CATEGORY_ID_ALL, so a fresh start after using them
	 * opens all editions.
	 */
	private void initFilterMode() {
		mSelectedCategoryId = PreferencesHelper.getSelectedCategoryId();
		mFilterMode = (mSelectedCategoryId == DatabaseHelper.CATEGORY_ID_ALL) ? FilterMode.ALL : FilterMode.CATEGORIES;
	}

	/**
	 * On a fresh start the bundle is null and the preference-based mode from initFilterMode stays.
	 * After recreation, the saved mode and phrase replace it.
	 */
	private void initSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String filterModeName = savedInstanceState.getString(BUNDLE_KEY_FILTER_MODE);
			mFilterMode = FilterMode.valueOf(filterModeName);

			mSearchPhrase = savedInstanceState.getString(BUNDLE_KEY_SEARCH_PHRASE);
		}
	}

	/**
	 * setOnOpenedListener(this) routes every menu opening to onOpened, which ends delete mode.
	 */
	private void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		setMenuModeByBranding();
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setMenu(R.layout.left_menu_layout);
		mSlidingMenu.setSecondaryMenu(R.layout.right_menu_layout);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		mSlidingMenu.setShadowWidth(15);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setOnOpenedListener(this);
	}

	/**
	 * LEFT_RIGHT enables both menus; RIGHT leaves only the right user menu. applyBrandingSettings
	 * hides the left menu icon under the same branding flag.
	 */
	private void setMenuModeByBranding() {
		if (Branding.getBoolean("filter_menu_enabled")) {
			mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		} else {
			mSlidingMenu.setMode(SlidingMenu.RIGHT);
		}
	}

	/**
	 * Called from onCreate, from setUpKiosk after a profile update is persisted, and from
	 * onNothingDidChange. ALL, CATEGORIES, DOWNLOADED and PURCHASED reuse a shown CoversFragment.
	 * BOOKMARKS and SEARCH_RESULTS create their fragment only if a fragment of that type is not
	 * already shown.
	 */
	private void initMiddleMenuFragment() {
		switch (mFilterMode) {
		case ALL:
			handleShowCoversOfCategory(DatabaseHelper.CATEGORY_ID_ALL);
			break;
		case DOWNLOADED:
		case PURCHASED:
			// If a new CoversFragment has to be created, it gets CATEGORY_ID_ALL together with the
			// current download or purchase mode.
			handleShowCoversWithoutCategory();
			break;
		case CATEGORIES:
			handleShowCoversOfCategory(mSelectedCategoryId);
			break;
		case BOOKMARKS:
			showBookmarksFragment();
			break;
		case SEARCH_RESULTS:
			showSearchResultsFragment();
			break;
		default:
			break;
		}
	}

	/**
	 * Repeated bookmark clicks keep the shown BookmarksFragment instead of recreating it.
	 */
	private void showBookmarksFragment() {
		if (mMiddleFragment instanceof BookmarksFragment == false) {
			BookmarksFragment bookmarksFragment = new BookmarksFragment();
			replaceMiddleFragment(bookmarksFragment);
		}
	}

	/**
	 * The field is updated right after commit, which only schedules the transaction, so instanceof
	 * checks see the new fragment before it is attached.
	 */
	private void replaceMiddleFragment(Fragment fragment) {
		replaceFragment(R.id.middle_menu_fragment, fragment);
		mMiddleFragment = fragment;
	}

	private void replaceFragment(int resourceId, Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(resourceId, fragment).commit();
	}

	/**
	 * Creates a new CoversFragment every time, with the current mFilterMode and the given
	 * category. Callers that may reuse a shown fragment go through handleShowCoversOfCategory or
	 * handleShowCoversWithoutCategory.
	 */
	private void showCoversFragment(long categoryId) {

		CoversFragment coversFragment = new CoversFragment(mFilterMode, categoryId);
		replaceMiddleFragment(coversFragment);
	}

	/**
	 * Registering this as SearchListener lets onSearchFinished set the result title. Later
	 * searches while this fragment is shown go through doSearch instead.
	 */
	private void showSearchResultsFragment() {
		if (mMiddleFragment instanceof SearchResultsFragment == false) {
			SearchResultsFragment searchResultsFragment = new SearchResultsFragment(mSearchPhrase);
			searchResultsFragment.setSearchListener(this);
			replaceMiddleFragment(searchResultsFragment);

			// The left menu's delete button stays hidden while results are shown;
			// handleSearchClosed shows it again.
			hideDeleteButton();
		}
	}

	private void hideDeleteButton() {
		mLeftMenuFragment.hideDeleteButton();
	}

	private void initLeftMenuFragment() {
		mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
		// Category buttons in the left menu report clicks to onCategoryClick.
		mLeftMenuFragment.setOnCategoryClickListener(this);
	}

	private void initRightMenuFragment() {
		mRightMenuFragment = (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment);
	}

	private void initInAppBilling() {
		// Shared billing helper; onDestroy unbinds its services.
		mInAppBillingHelper = InAppBillingHelper.getInstance();
	}

	private void initSearchInput() {
		mSearchInputContainer = (RelativeLayout) findViewById(R.id.search_field_container);
		// The search field container is shown or hidden by the search_enabled branding flag.
		mSearchInputContainer.setVisibility(Branding.getVisibilityForBoolean("search_enabled"));
		mSearchInputIcon = (IconView) findViewById(R.id.kiosk_toolbar_search_icon);
		mSearchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;

				// Only the keyboard's search action starts a search and is consumed; other actions
				// return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mSearchPhrase = mSearchInput.getText().toString();
					handleSearchPhrase();
					result = true;
				}

				return result;
			}
		});
		mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The search icon's selected state follows the input's focus, and focusing the
				// input ends delete mode in the middle fragment.
				mSearchInputIcon.setSelected(hasFocus);

				if (hasFocus) {
					disableDeleteModeInMiddleFragment();
				}
			}
		});
		mSearchInput.clearFocus();
	}

	/**
	 * Only covers and bookmarks have a delete mode; for search results nothing happens.
	 */
	private void disableDeleteModeInMiddleFragment() {
		if (mMiddleFragment instanceof CoversFragment) {
			CoversFragment coversFragment = (CoversFragment) mMiddleFragment;
			coversFragment.disableDeleteMode();
		} else if (mMiddleFragment instanceof BookmarksFragment) {
			BookmarksFragment bookmarksFragment = (BookmarksFragment) mMiddleFragment;
			bookmarksFragment.disableDeleteMode();
		}
	}

	private void initFilterTitle() {
		// SEARCH_RESULTS falls to default and leaves the title as it is until onSearchFinished
		// sets the result count.
		switch (mFilterMode) {
		case ALL:
			setFilterTitle(R.string.button_text_all_editions);
			break;
		case DOWNLOADED:
			setFilterTitle(R.string.button_text_downloaded_editions);
			break;
		case PURCHASED:
			setFilterTitle(R.string.button_text_purchased_editions);
			break;
		case CATEGORIES:
			trySetCategoryFilterTitle();
			break;
		case BOOKMARKS:
			setFilterTitle(R.string.button_text_bookmarks);
			break;
		default:
			break;
		}
	}

	private void setFilterTitle(int stringResId) {
		setFilterTitle(getString(stringResId));
	}

	/**
	 * A null or empty title is ignored. Example: handleSearchPhrase passes "", so the old title
	 * and the close button stay as they were. A non-empty title is upper-cased and hides the
	 * search close button.
	 */
	private void setFilterTitle(String title) {
		if (TextUtils.isEmpty(title) == false) {
			TextView filterTitle = (TextView) findViewById(R.id.kiosk_filter_title);
			filterTitle.setText(title.toUpperCase());
			showSearchCloseButton(false);
		}
	}

	/**
	 * If the stored category is no longer in the database, only an error is logged and the title
	 * stays unchanged.
	 */
	private void trySetCategoryFilterTitle() {
		try {
			Category category = DatabaseHelper.getCategory(mSelectedCategoryId);
			setFilterTitle(category.mName);
		} catch (CategoryNotFoundException exception) {
			Log.e(LOG_TAG, ":: trySetCategoryFilterTitle ::" + exception.getMessage());
		}
	}

	/**
	 * Hides the left menu icon when the filter menu is disabled, matching the RIGHT-only mode set
	 * in setMenuModeByBranding.
	 */
	private void applyBrandingSettings() {
		setVisibility(findViewById(R.id.kiosk_toolbar_left_menu_icon),
				Branding.getVisibilityForBoolean("filter_menu_enabled"));

	}

	private void setVisibility(View view, int visibility) {
		view.setVisibility(visibility);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering here pairs with registerEventBus in onResume, so the @Subscribe handler
		// only gets events while the activity is resumed.
		EventBusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerEventBus();
		handleRequestProfileUpdate();
		dismissKeyboard();
		initBrandingAndi();
		showReviewDialogIfTimePassed();
	}

	/**
	 * Without an auth token no update is tried and the retry dialog offers account creation; with
	 * a token the profile is refreshed if there is network.
	 */
	private void handleRequestProfileUpdate() {
		if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
			showRetryDialogIfNotInitialised();
		} else {
			requestProfileUpdateIfNetwork();
		}
	}

	private void showRetryDialogIfNotInitialised() {
		// The dialog appears when either the auth token or the stored API URLs are missing.
		if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())
				|| PreferencesHelper.getApiUrls() == null) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handleDialogOnClick(which);
				}
			};

			DialogHelper.showAlertDialog(this, R.string.alert_dialog_not_initialised_app_title,
					R.string.alert_dialog_not_initialised_app_message, R.string.retry, R.string.settings, false,
					listener);
		}
	}

	/**
	 * Retry starts account creation and shows a progress dialog, which the account creation
	 * listener dismisses. The other button opens the system settings screen.
	 */
	private void handleDialogOnClick(int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			AccountHelper.handleCreateAccountRequest(this, createAccountCreationListener());
			ProgressDialogHelper.show(this, false);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

	/**
	 * Success continues with the profile update. Failure shows the retry dialog again, so the user
	 * can retry until creation succeeds.
	 */
	private AccountCreationListener createAccountCreationListener() {
		return new AccountCreationListener() {
			@Override
			public void onAccountCreatedOrUpdated() {
				ProgressDialogHelper.dismiss();
				requestProfileUpdateIfNetwork();
			}

			@Override
			public void onAccountCreationFailed() {
				ProgressDialogHelper.dismiss();
				showRetryDialogIfNotInitialised();
			}
		};
	}

	private void registerEventBus() {
		EventBusProvider.getInstance().register(this);
	}

	private void showReviewDialogIfTimePassed() {
		if (PreferencesHelper.getLastReviewAskTime() == 0) {
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() + Utils.getReviewIntervalInMilliSec());
		} else if (PreferencesHelper.isAppReviewed() == false
				&& PreferencesHelper.getLastReviewAskTime() + Utils.getReviewIntervalInMilliSec() < System
						.currentTimeMillis()) {
			showReviewDialog();
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis());
		}
	}

	/**
	 * Without network neither the progress dialog nor the update request happens.
	 */
	private void requestProfileUpdateIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			showProgressDialogIfNoCovers();
			new ProfileUpdater(createProfileUpdateListener()).requestUpdate();
		}
	}

	/**
	 * A spinner is shown only when no covers are stored yet and no progress dialog is already
	 * visible.
	 */
	private void showProgressDialogIfNoCovers() {
		if (DatabaseHelper.areCoversInDatabase() == false
				&& ProgressDialogHelper.isShowing() == false) {
			showProgressDialog();
		}
	}

	/**
	 * onDatabaseUpdated rebuilds the kiosk. onNothingDidChange only re-runs the middle fragment
	 * selection. Both failure callbacks show a toast and dismiss the progress dialog.
	 */
	private UpdateListener<Profile> createProfileUpdateListener() {
		return new UpdateListener<Profile>() {
			@Override
			public void onJsonParsed(Profile parsedObject) {
			}

			@Override
			public void onDatabaseUpdated(Profile result) {
				setUpKiosk();
			}

			@Override
			public void onResponseFailed(String errorMessage) {
				Toaster.toastLong(getString(R.string.toast_error_fetching_profile_failed, errorMessage));
				dismissProgressDialog();
			}

			@Override
			public void onNothingDidChange() {
				initMiddleMenuFragment();
			}

			@Override
			public void onDatabaseUpdateFailed() {
				Toaster.toastLong(R.string.toast_error_profile_persisting_failed);
				dismissProgressDialog();
			}
		};
	}

	private void dismissKeyboard() {
		UiUtils.dismissKeyboard(this, mSearchInput);
		// Moving focus to the toolbar container takes it from the search input, whose focus
		// listener then deselects the search icon.
		removeSearchInputFocus();
	}

	private void removeSearchInputFocus() {
		findViewById(R.id.kiosk_toolbar_container).requestFocus();
	}

	private void handlePushNotificationIntent(Intent intent) {
		String message = intent.getStringExtra(INTENT_KEY_PUSH_MESSAGE);

		// Both null and empty messages are skipped.
		if (message != null && message.isEmpty() == false) {
			openPushDialog(message);
			// The extra is removed from the activity's own intent so later reads of getIntent() do
			// not find the same message again.
			getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE);
		}
	}

	private void openPushDialog(String message) {
		DialogHelper.showSingleAlertDialog(this, R.string.push_title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	private void initBrandingAndi() {
		ImageView brandingAndi = (ImageView) findViewById(R.id.andi);

		// With debug_enabled the image's drawable is started as an animation, and
		// onClickBrandingAndi opens the debug settings; otherwise the image is removed from the
		// layout.
		if (Branding.getBoolean("debug_enabled")) {
			AnimationDrawable animAndi = (AnimationDrawable) brandingAndi.getDrawable();
			animAndi.start();
		} else {
			brandingAndi.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after a profile update is persisted: refresh the middle fragment, build the category
	 * buttons, then maybe show the first-start chooser.
	 */
	private void setUpKiosk() {
		initMiddleMenuFragment();
		mLeftMenuFragment.handleInitCategoryButtonsIfNeeded();
		handleShowInitalCategoryChooser();
	}

	private void handleShowInitalCategoryChooser() {
		// Runs only until setAppOpenedInitial is stored, so the chooser or help appears on the
		// first completed profile update only. The chooser needs more than one category; otherwise
		// help is shown directly.
		if (PreferencesHelper.isAppOpenedInitial() == false) {
			if (Branding.getBoolean("initial_category_chooser_enabled")
					&& DatabaseHelper.getCategoriesCount() > 1) {
				startActivityForResult(
						getDialogIntent(CategoryChooserActivity.class,
								getString(R.string.choose_category_title),
								getString(R.string.icon_category)), CATEGORY_REQUEST_CODE);
			} else {
				handleShowHelp();
			}

			// The flag is set in both branches, so the chooser is not offered again even if the
			// user leaves it without choosing.
			PreferencesHelper.setAppOpenedInitial();
		}
	}

	@Override
	public void onBackPressed() {
		// Back from search results returns to all editions instead of leaving the activity.
		if (mMiddleFragment instanceof SearchResultsFragment) {
			disableSearchFragment();
		} else {
			super.onBackPressed();
		}
	}

	private void disableSearchFragment() {
		// The filter mode and the stored category id are reset to all, as the all button does, and
		// the covers are rebuilt for all editions.
		PreferencesHelper.setSelectedCategoryId(DatabaseHelper.CATEGORY_ID_ALL);
		mFilterMode = FilterMode.ALL;
		mLeftMenuFragment.setAllEditionsButtonSelected();
		setFilterTitle(R.string.button_text_all_editions);
		// Clears the search input and shows the delete button again; mSelectedCategoryId keeps its
		// old value.
		handleSearchClosed();
		// A new CoversFragment is needed because the middle fragment is the search results
		// fragment at this point.
		showCoversFragment(DatabaseHelper.CATEGORY_ID_ALL);
		showSearchCloseButton(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The restart check runs first. The category result is applied next, then the result is
		// forwarded to the middle and left fragments, and last to the billing helper.
		restartAppIfNeeded(requestCode);
		handleSelectedCategory(requestCode, resultCode, intent);
		mMiddleFragment.onActivityResult(requestCode, resultCode, intent);
		mLeftMenuFragment.onActivityResult(requestCode, resultCode, intent);
		handleGooglePurchaseIntent(requestCode, resultCode, intent);
	}

	private void handleGooglePurchaseIntent(int requestCode, int resultCode, Intent intent) {
		try {
			mInAppBillingHelper.handleGooglePurchaseIntent(requestCode, resultCode, intent);
		} catch (ApiNotInitializedException exception) {
			Toaster.toastLong(exception.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handlePushNotificationIntent(intent);
	}

	private void restartAppIfNeeded(int requestCode) {
		if (requestCode == DEBUG_REQUEST_CODE) {
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	private void handleSelectedCategory(int requestCode,
			int resultCode,
			Intent intent) {
		// handleShowHelp runs for every result that carries an intent, whatever its request code;
		// the category is applied only for an OK chooser result.
		if (intent != null) {
			if (requestCode == CATEGORY_REQUEST_CODE && resultCode == RESULT_OK) {
				// A missing category id extra falls back to CATEGORY_ID_ALL.
				long categoryId = intent.getLongExtra(CategoryChooserActivity.INTENT_EXTRA_CATEGORY_ID, DatabaseHelper.CATEGORY_ID_ALL);
				String categoryName = intent.getStringExtra(CategoryChooserActivity.INTENT_EXTRA_CATEGORY_NAME);
				setSelectedCategory(categoryId, categoryName);
			}

			handleShowHelp();
		}
	}

	/**
	 * Stores the id, switches to CATEGORIES, shows that category's covers, sets the title, and
	 * marks the matching left menu button.
	 */
	private void setSelectedCategory(long categoryId, String categoryName) {
		PreferencesHelper.setSelectedCategoryId(categoryId);
		mFilterMode = FilterMode.CATEGORIES;
		mSelectedCategoryId = categoryId;
		handleShowCoversOfCategory(categoryId);
		setFilterTitle(categoryName);
		mLeftMenuFragment.setButtonSelectedByCategoryId(mSelectedCategoryId);
		showSearchCloseButton(false);
	}

	private void handleShowHelp() {
		if (Branding.getBoolean("help_enabled")) {
			startActivity(new Intent(this, HelpKioskActivity.class));
		}
	}

	// region OnClickListener
	public void onClickCloseSearch(View view) {
		disableSearchFragment();
	}

	public void onClickLeftMenuIcon(View view) {
		// Opens the left filter menu with animation; onOpened then ends delete mode.
		mSlidingMenu.showMenu(true);
		FlurryHelper.logEvent("kiosk_show_filter_navigation");
	}

	public void onClickRightMenuIcon(View view) {
		mSlidingMenu.showSecondaryMenu(true);
		FlurryHelper.logEvent("kiosk_show_user_navigation");
	}

	public void onClickSearchIcon(View view) {
		// The phrase is read before delete mode is ended and the search runs.
		initSearchPhrase();
		disableDeleteModeInMiddleFragment();
		handleSearchPhrase();
	}

	private void initSearchPhrase() {
		// Reads the same view as mSearchInput, looked up again by id.
		EditText searchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
		mSearchPhrase = searchInput.getText().toString();
	}

	private void handleSearchPhrase() {
		// At least three characters are needed. Example: "ab" has length 2 and gives a toast,
		// while "abc" starts a search. Passing "" to setFilterTitle leaves the old title until
		// results arrive.
		if (mSearchPhrase.length() > 2) {
			mFilterMode = FilterMode.SEARCH_RESULTS;
			handleShowSearchResultsFragment();
			FlurryHelper.logEvent("show_search", "kiosk");
			setFilterTitle("");
		} else {
			Toaster.toastLong(R.string.toast_search_phrase_not_valid);
		}

		// The keyboard is dismissed whether or not the phrase was accepted.
		dismissKeyboard();
	}

	private void handleShowSearchResultsFragment() {
		// A shown results fragment runs the new phrase itself; otherwise a new fragment is created
		// with mSearchPhrase.
		if (mMiddleFragment instanceof SearchResultsFragment) {
			doSearch();
		} else {
			showSearchResultsFragment();
		}
	}

	private void doSearch() {
		// Repeats the type check, so the call does nothing if another fragment is shown.
		if (mMiddleFragment instanceof SearchResultsFragment) {
			((SearchResultsFragment) mMiddleFragment).handleSearch(mSearchPhrase);
		}
	}

	public void onClickSharing(View view) {
		startActivity(getDialogIntent(
				SharingActivity.class,
				getString(R.string.button_text_social_media),
				getString(R.string.icon_share)));
		FlurryHelper.logEvent("kiosk_layer_sharing");
	}

	public void onClickImprint(View view) {
		startActivity(getDialogIntent(
				ImprintActivity.class,
				getString(R.string.button_text_imprint),
				getString(R.string.icon_imprint)));
		FlurryHelper.logEvent("kiosk_layer_terms");
	}

	public void onClickRestore(View view) {
		showRestoreDialogIfNetwork();
		FlurryHelper.logEvent("kiosk_layer_restore");
	}

	private void showRestoreDialogIfNetwork() {
		// Without network only a toast is shown and no dialog opens.
		if (NetworkHelper.isNetworkAvailable()) {
			showRestoreDialog();
		} else {
			Toaster.toastLong(R.string.toast_no_internet_connection);
		}
	}

	private void showRestoreDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleRestoreDialogClick(which);
			}
		};

		DialogHelper.showAlertDialog(this, R.string.alert_dialog_restore_purchases_title,
				R.string.alert_dialog_restore_purchases_message, listener);
	}

	private void handleRestoreDialogClick(int button) {
		// Only the positive button sends the receipts held by the billing helper.
		if (button == DialogInterface.BUTTON_POSITIVE) {
			handleSendRestoreRequest(mInAppBillingHelper.getGooglePurchaseReceipts());
		}
	}

	private void handleSendRestoreRequest(List<GoogleReceipt> receipts) {
		// An empty receipt list shows a toast and no request is sent. The receipts are copied into
		// an ArrayList before being turned into JSON.
		if (receipts.size() > 0) {
			String receiptsJson = GsonHelper.parsePurchaseReceiptsToJson(new ArrayList<GoogleReceipt>(receipts));

			try {
				ServerHelper.sendRestoreRequest(receiptsJson, createRestoreRequestListener());
			} catch (ApiNotInitializedException exception) {
				Toaster.toastLong(exception.getMessage());
			}
		} else {
			Toaster.toastLong(R.string.toast_nothing_to_restore);
		}
	}

	private RequestListener<BufferedReader> createRestoreRequestListener() {
		return new RequestListener<BufferedReader>() {
			// Only a finished toast is shown; the response content is not used.
			@Override
			public void onResponse(BufferedReader responseReader, int statusCode) {
				Toaster.toastLong(R.string.toast_restore_finished);
			}

			@Override
			public void onResponseFailed(Exception exception) {
				Toaster.toastLong(getString(R.string.toast_restore_failed) + exception.getMessage());
			}
		};
	}

	public void onClickHelp(View view) {
		startActivity(new Intent(this, HelpKioskActivity.class));
		FlurryHelper.logEvent("show_help", "kiosk");
	}

	public void onClickSettings(View view) {
		startActivity(getDialogIntent(
				SettingsActivity.class,
				getString(R.string.button_text_settings),
				getString(R.string.icon_settings)));
		FlurryHelper.logEvent("kiosk_layer_settings");
	}

	public void onClickLogo(View view) {
		Utils.openExternalBrowser(this, Branding.getString("shop_logo_url"));
	}

	public void onClickSigning(View view) {
		// A logged-in user gets the logout dialog; otherwise the login dialog opens, titled by
		// whether registration is enabled in branding.
		if (PreferencesHelper.isUserLoggedIn()) {
			showLogoutDialog();
		} else {
			int resId = Branding.getBoolean("registration_enabled")
					? R.string.button_text_login_and_register
					: R.string.button_text_login;

			startActivity(getDialogIntent(
					LoginActivity.class,
					getString(resId),
					getString(R.string.icon_user)));
			FlurryHelper.logEvent("kiosk_layer_login");
		}
	}

	private void showLogoutDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleLogoutDialogClick(which);
			}
		};

		// The dialog warns that downloaded editions are deleted on logout.
		DialogHelper.showAlertDialog(this, R.string.alert_dialog_deleting_edition_after_logout_title,
				R.string.alert_dialog_deleting_edition_after_logout_message, listener);
	}

	private void handleLogoutDialogClick(int button) {
		// The progress dialog is shown only after the request was handed to ServerHelper; if the
		// API is not initialised, a toast appears and the method returns without it.
		if (button == DialogInterface.BUTTON_POSITIVE) {
			try {
				ServerHelper.sendLogoutUserRequest(new DeviceInformation().toJsonString(),
						createUserLogoutRequestListener());
			} catch (ApiNotInitializedException exception) {
				Toaster.toastLong(exception.getMessage());
				return;
			}
			showProgressDialog();
		}
	}

	private RequestListener<BufferedReader> createUserLogoutRequestListener() {
		return new RequestListener<BufferedReader>() {

			@Override
			public void onResponse(BufferedReader responseReader, int statusCode) {
				// Request failure logs, shows a toast and dismisses the progress dialog; a
				// response goes on to the local logout.
				tryLogoutUserFromDevice(responseReader);
			}

			@Override
			public void onResponseFailed(Exception e) {
				DebugLogger.e("Logout failed " + e.getMessage(), e);
				Toaster.toastLong(getString(R.string.toast_error_logout_failed, e.getMessage()));
				dismissProgressDialog();
			}
		};
	}

	/**
	 * Any exception from the local logout steps shows a toast and dismisses the progress dialog.
	 * On success the deletion listener dismisses it.
	 */
	private void tryLogoutUserFromDevice(final BufferedReader responseReader) {
		try {
			logoutUserFromDevice(responseReader);
		} catch (Exception exception) {
			Log.e(LOG_TAG, ":: tryLogoutUserFromDevice ::", exception);
			Toaster.toastLong(getString(R.string.toast_error_logout_failed, exception.getMessage()));
			dismissProgressDialog();
		}
	}

	/**
	 * If parsing the response throws, the user stays marked as logged in, because
	 * setUserIsLoggedIn is not reached. After the flag is cleared, the login button text is
	 * refreshed and all downloaded editions are deleted.
	 */
	private void logoutUserFromDevice(BufferedReader responseReader) throws Exception {
		persistAccountInformation(responseReader);
		PreferencesHelper.setUserIsLoggedIn(false);
		mRightMenuFragment.refreshLoginButtonText();
		FileHelper.deleteAndCancleAllDownloadedEditions(createDeletionListener());
	}

	private void persistAccountInformation(BufferedReader responseReader) throws Exception {
		User user = GsonHelper.parseUserFromAccountReader(responseReader);
		tryPersistUser(user);
	}

	/**
	 * A failure to persist the user is only logged, and the logout still goes on.
	 */
	private void tryPersistUser(User user) {
		try {
			new PersistUserCallable(user).call();
		} catch (Exception exception) {
			Log.e(LOG_TAG, ":: tryPersistUser ::", exception);
		}
	}

	private AutomatikInvokerTaskListener<Void> createDeletionListener() {
		return new AutomatikInvokerTaskListener<Void>() {
			@Override
			public void onTaskFinished(Void result) {
				// Once deletion finishes, a shown covers list is refreshed so deleted downloads
				// are no longer shown as present.
				dismissProgressDialog();

				if (mMiddleFragment instanceof CoversFragment) {
					CoversFragment coversFragment = (CoversFragment) mMiddleFragment;
					coversFragment.refreshCoversData();
				}
			}
		};
	}

	public void onClickSubscription(View view) {
		startActivity(getDialogIntent(
				SubscriptionActivity.class,
				getString(R.string.button_text_subscription),
				getString(R.string.icon_subscription)));
		FlurryHelper.logEvent("kiosk_layer_subscriptions");
	}

	public void onClickVoucher(View view) {
		startActivity(getDialogIntent(
				VoucherActivity.class,
				getString(R.string.button_text_voucher),
				getString(R.string.icon_voucher)));
		FlurryHelper.logEvent("kiosk_layer_voucher_code");
	}

	public void onClickReview(View view) {
		showReviewDialog();
	}

	private void showReviewDialog() {
		startActivity(getDialogIntent(
				ReviewActivity.class,
				getString(R.string.rate_view_title),
				getString(R.string.icon_purchased)));
	}

	/**
	 * Builds the intent for the dialog-style activities, passing header title and icon under the
	 * keys defined by BaseDialogActivity.
	 */
	private Intent getDialogIntent(Class<?> cls, String title, String icon) {
		Intent intent = new Intent(this, cls);
		intent.putExtra(BaseDialogActivity.INTENT_KEY_HEADER_TITLE, title);
		intent.putExtra(BaseDialogActivity.INTENT_KEY_HEADER_ICON, icon);
		return intent;
	}

	/**
	 * Otto subscriber; it only receives events between registerEventBus in onResume and unregister
	 * in onPause, and shows the event's description.
	 */
	@Subscribe
	public void onClickCoverInfoButton(CoverInfoEvent event) {
		Intent intent = getDialogIntent(
				CoverDescriptionActivity.class,
				getString(R.string.cover_description_title),
				getString(R.string.icon_info));
		intent.putExtra(CoverDescriptionActivity.INTENT_EXTRA_DESCRIPTION, event.mDescription);
		startActivity(intent);
		FlurryHelper.logEvent("kiosk_show_edition_info");
	}

	public void onClickAllButton(View view) {
		// Storing CATEGORY_ID_ALL makes the next start open all editions; mSelectedCategoryId
		// itself is left unchanged.
		PreferencesHelper.setSelectedCategoryId(DatabaseHelper.CATEGORY_ID_ALL);
		mFilterMode = FilterMode.ALL;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowCoversOfCategory(DatabaseHelper.CATEGORY_ID_ALL);
		setFilterTitle(R.string.button_text_all_editions);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_all_editions");
	}

	private void handleSearchClosed() {
		mSearchInput.setText("");
		mSearchInput.clearFocus();
		mLeftMenuFragment.showDeleteButton();
	}

	public void onClickDownloadedButton(View view) {
		// Downloaded and purchased store CATEGORY_ID_ALL, so after a restart initFilterMode opens
		// ALL rather than these modes.
		PreferencesHelper.setSelectedCategoryId(DatabaseHelper.CATEGORY_ID_ALL);
		mFilterMode = FilterMode.DOWNLOADED;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowCoversWithoutCategory();
		setFilterTitle(R.string.button_text_downloaded_editions);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_downloaded_editions");
	}

	private void handleShowCoversWithoutCategory() {
		// A shown CoversFragment only switches its filter. Otherwise a new one is built with
		// CATEGORY_ID_ALL and mFilterMode, which the caller must set first.
		if (mMiddleFragment instanceof CoversFragment) {
			CoversFragment coversFragment = (CoversFragment) mMiddleFragment;
			coversFragment.setCoversOfFilter(mFilterMode);
		} else {
			showCoversFragment(DatabaseHelper.CATEGORY_ID_ALL);
		}
	}

	public void onClickPurchasedButton(View view) {
		PreferencesHelper.setSelectedCategoryId(DatabaseHelper.CATEGORY_ID_ALL);
		mFilterMode = FilterMode.PURCHASED;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowCoversWithoutCategory();
		setFilterTitle(R.string.button_text_purchased_editions);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_purchased_editions");
	}

	public void onClickBookmarksButton(View view) {
		// Unlike the other filter buttons, bookmarks leaves the stored category id unchanged.
		mFilterMode = FilterMode.BOOKMARKS;
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		showBookmarksFragment();
		setFilterTitle(R.string.button_text_bookmarks);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_bookmarks");
	}

	public void onClickDeleteButton(View view) {
		toggleDeleteModeInMiddleFragment();
	}

	private void toggleDeleteModeInMiddleFragment() {
		if (mMiddleFragment instanceof CoversFragment) {
			CoversFragment coversFragment = (CoversFragment) mMiddleFragment;
			coversFragment.toggleDeleteMode();
		} else if (mMiddleFragment instanceof BookmarksFragment) {
			BookmarksFragment bookmarksFragment = (BookmarksFragment) mMiddleFragment;
			bookmarksFragment.toggleDeleteMode();
		}

		// After delete mode is toggled, the sliding menu is toggled too, which closes the open
		// menu the button was clicked in.
		mSlidingMenu.toggle();
	}

	@Override
	public void onCategoryClick(Category category, View categoryButton) {
		// The shared setSelectedCategory path marks the button by id, and then the clicked button
		// gets the left menu's click handling.
		setSelectedCategory(category.getId(), category.mName);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) categoryButton);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_categories");
	}
	// endregion

	private void handleShowCoversOfCategory(long categoryId) {
		// Reuses a shown CoversFragment to switch category; otherwise it creates a new one for the
		// category.
		if (mMiddleFragment instanceof CoversFragment) {
			showCoversOfCategory(categoryId);
		} else {
			showCoversFragment(categoryId);
		}
	}

	private void showCoversOfCategory(long categoryId) {
		// Repeats the type check, so the call does nothing if another fragment is shown.
		if (mMiddleFragment instanceof CoversFragment) {
			CoversFragment coversFragment = (CoversFragment) mMiddleFragment;
			coversFragment.showCoversOfCategory(categoryId);
		}
	}

	@Override
	public void onOnlineSearchFailed() {
		// do nothing
	}

	@Override
	public void onSearchFinished(List<SearchResult> searchResults) {
		// The title becomes the result count and the number of distinct editions. The close button
		// is shown after setFilterTitle, which would otherwise hide it.
		mLeftMenuFragment.removeCheckMark();
		int editionCount = getEditionCountFromSearchResults(searchResults);
		setFilterTitle(getString(R.string.search_results_amount, searchResults.size(), editionCount));
		showSearchCloseButton(true);
	}

	private void showSearchCloseButton(boolean show) {
		IconView searchCloseButton = (IconView) findViewById(R.id.kiosk_search_close_button);
		searchCloseButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private int getEditionCountFromSearchResults(List<SearchResult> searchResults) {
		// Counts distinct edition ids. Example: results with edition ids 3, 3 and 7 give 3 results
		// in 2 editions.
		List<Long> editionIds = new ArrayList<Long>();

		for (SearchResult searchResult : searchResults) {
			if (editionIds.contains(searchResult.mEditionId) == false) {
				editionIds.add(searchResult.mEditionId);
			}
		}

		return editionIds.size();
	}

	public void onClickBrandingAndi(View view) {
		// Returning from debug settings with this request code restarts the activity through
		// restartAppIfNeeded.
		startActivityForResult(new Intent(this, DebugBrandingSettingsActivity.class), DEBUG_REQUEST_CODE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing helper's service bindings made elsewhere.
		mInAppBillingHelper.unbindServices();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The state is written before super so it is in the bundle passed to the framework.
		outState.putString(BUNDLE_KEY_FILTER_MODE, mFilterMode.name());
		outState.putString(BUNDLE_KEY_SEARCH_PHRASE, mSearchPhrase);
		outState.putLong(BUNDLE_KEY_SELECTED_CATEGORY, mSelectedCategoryId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onOpened() {
		// Opening either menu ends delete mode in the middle fragment and posts
		// DisableDeleteModeEvent for other bus subscribers. The logged event name depends on which
		// menu is showing.
		disableDeleteModeInMiddleFragment();
		EventBusProvider.getInstance().post(new DisableDeleteModeEvent());
		FlurryHelper.logEvent(mSlidingMenu.isSecondaryMenuShowing()
				? "kiosk_show_user_navigation"
				: "kiosk_show_filter_navigation");
	}
}
