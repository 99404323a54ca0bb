/*
 * Builds a side menu of category buttons from the database and marks one button as selected by
 * putting a check mark in its right icon. It also sets the delete button's label and visibility.
 * When the view is created, the category buttons are added first, so that the selection restored
 * from saved state or from preferences can find its button by tag. Buttons are found by string
 * tags: each category's id as text, or a fixed tag for the "all" button. The fragment receives
 * event-bus events only between resume and pause, and passes category clicks to a listener set
 * from outside.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.interfaces.OnCategoryClickListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LeftMenuFragment extends Fragment {

    /**
     * When the buttons container holds this many children or fewer,
     * handleInitCategoryButtonsIfNeeded treats it as having no category buttons and builds them.
     */
    private static final int BUTTONS_COUNT_WITHOUT_CATEGORY_BUTTONS = 5;
    /**
     * Tag used to find the "all" button; a category id equal to CATEGORY_ID_ALL maps to this tag
     * rather than to its number.
     */
    private static final String TAG_ALL_BUTTON = "tag_all";
    private static final String BUNDLE_KEY_SELECTED_BUTTON_TAG = "selected_left_menu_button_tag";

    private LayoutInflater mInflater;
    private View mLayout;
    private OnCategoryClickListener mOnCategoryClickListener;
    /**
     * The button showing the check mark; setCheckMark reads it before replacing it, so it must be
     * non-null once the view exists.
     */
    private IconButton mSelectedButton;
    private IconButton mDeleteButton;

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        mOnCategoryClickListener = listener;
    }

    public void removeCheckMark() {
        // Clears the mark but keeps mSelectedButton, so a later save still stores this button's
        // tag.
        mSelectedButton.setRightIcon("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mLayout = inflater.inflate(R.layout.left_menu_fragment, container, false);
        // Category buttons must exist before the selection is restored, or a saved category tag
        // would find no button and fall back to the "all" button.
        initCategoryButtons();
        initButtonSelection(savedInstanceState);
        // applyBrandingSettings uses mDeleteButton, so the edit button is looked up before it.
        initEditButton();
        applyBrandingSettings();
        return mLayout;
    }

    private void initCategoryButtons() {
        List<Category> categories = DatabaseHelper.getCategories();
        // A list holding only the "all" category adds no buttons; an empty list adds none either,
        // since the loop never runs.
        if (!isCategoryAllOnly(categories))
            addCategoryButtonsToContainer(categories);
    }

    private void addCategoryButtonsToContainer(List<Category> categories) {
        LinearLayout buttonsContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_buttons_container);
        for (int i = 0; i < categories.size(); i++) {
            addCategoryButtonToContainer(categories, buttonsContainer, i);
        }
    }

    private boolean isCategoryAllOnly(List<Category> categories) {
        return categories.size() == 1 && categories.get(0).getId() == DatabaseHelper.CATEGORY_ID_ALL;
    }

    private void addCategoryButtonToContainer(List<Category> categories, LinearLayout buttonsContainer, int i) {
        final Category category = categories.get(i);

        // Inflated without a parent; only the inner button, not the inflated root, is added to the
        // container.
        View view = mInflater.inflate(R.layout.category_button, null);
        final IconButton categoryButton = (IconButton) view.findViewById(R.id.left_menu_subcategory_button);
        categoryButton.setText(category.mName);
        // The id as text is the tag that getButtonByTag and onSaveInstanceState use, e.g. category
        // 7 gets the tag "7".
        categoryButton.setTag(String.valueOf(category.getId()));
        setCategoryButtonListener(category, categoryButton);
        handleFirstCategoryButton(categoryButton, i);

        buttonsContainer.addView(categoryButton);
    }

    private void setCategoryButtonListener(final Category category, final IconButton categoryButton) {
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeOnCategoryClick(category, categoryButton);
            }
        });
    }

    /**
     * Every category button gets the category icon, but only the first one (i == 0) shows it.
     */
    private void handleFirstCategoryButton(IconButton categoryButton, int i) {
        categoryButton.setLeftIcon(getString(R.string.icon_category));
        if (i == 0) {
            categoryButton.setLeftIconVisible(true);
        }
        else {
            categoryButton.setLeftIconVisible(false);
        }
    }

    private void invokeOnCategoryClick(Category category, View view) {
        // Clicks made before a listener is set are ignored.
        if (mOnCategoryClickListener != null) {
            mOnCategoryClickListener.onCategoryClick(category, view);
        }
    }

    private void initButtonSelection(Bundle savedInstanceState) {
        // mSelectedButton is assigned before setCheckMark, which clears and reads it; here both
        // refer to the same button.
        mSelectedButton = getLastSelectedIconButton(savedInstanceState);
        setCheckMark(mSelectedButton);
    }

    private IconButton getLastSelectedIconButton(Bundle savedInstanceState) {
        String tag = getLastSelectedButtonTag(savedInstanceState);
        return getButtonByTag(tag);
    }

    private String getLastSelectedButtonTag(Bundle savedInstanceState) {
        // A fresh start reads the stored category from preferences; a recreation reads the bundle
        // and falls back to the "all" tag when the key is missing.
        return savedInstanceState == null ?
                getSelectedButtonTagFromPreferences() :
                savedInstanceState.getString(BUNDLE_KEY_SELECTED_BUTTON_TAG, TAG_ALL_BUTTON);
    }

    private String getSelectedButtonTagFromPreferences() {
        long selectedCategoryId = PreferencesHelper.getSelectedCategoryId();
        // For example, a stored id of 7 gives "7", while CATEGORY_ID_ALL gives the "all" tag.
        return selectedCategoryId == DatabaseHelper.CATEGORY_ID_ALL ? TAG_ALL_BUTTON : String.valueOf(selectedCategoryId);
    }

    /**
     * A tag without a button, such as a stored category that has none, gives the "all" button.
     */
    private IconButton getButtonByTag(String tag) {
        IconButton iconButton = (IconButton) mLayout.findViewWithTag(tag);
        return iconButton != null ? iconButton : (IconButton) mLayout.findViewWithTag(TAG_ALL_BUTTON);
    }

    private void setCheckMark(IconButton iconButton) {
        // Clears the old mark first; if the same button is passed, it is cleared and then marked
        // again.
        mSelectedButton.setRightIcon("");
        mSelectedButton = iconButton;
        mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
    }

    private void initEditButton() {
        mDeleteButton = (IconButton) mLayout.findViewById(R.id.left_menu_edit_button);
    }

    private void applyBrandingSettings() {
        // The Branding flags decide whether the delete and bookmarks buttons are shown at all.
        setVisibility(mDeleteButton, Branding.getVisibilityForBoolean("deletion_mode_enabled"));
        setVisibility(mLayout.findViewById(R.id.left_menu_bookmarks_button), Branding.getVisibilityForBoolean("bookmarks_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the selected button's tag, which getLastSelectedButtonTag reads back on
        // recreation.
        outState.putString(BUNDLE_KEY_SELECTED_BUTTON_TAG, (String) mSelectedButton.getTag());
        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void onDisableDeleteMode(DisableDeleteModeEvent event) {
        setDeleteButtonText();
    }

    private void setDeleteButtonText() {
        // The label follows the selection: the bookmarks button gives the delete-bookmarks text,
        // and any other button gives the delete-editions text.
        if (mSelectedButton.getId() == R.id.left_menu_bookmarks_button) {
            mDeleteButton.setText(getString(R.string.button_text_delete_bookmarks));
        }
        else {
            mDeleteButton.setText(getString(R.string.button_text_delete_editions));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered only while resumed, so onDisableDeleteMode is called only in that window.
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusProvider.getInstance().register(this);
    }

    public void handleClickOnIconButton(IconButton iconButton) {
        // With the filter menu disabled by branding, clicks change neither the mark nor the delete
        // label.
        if (Branding.getBoolean("filter_menu_enabled")) {
            handleSetCheckMark(iconButton);
            setDeleteButtonText();
        }
    }

    private void handleSetCheckMark(IconButton iconButton) {
        // The edit button never takes the check mark, but the delete label is still refreshed
        // afterwards.
        if (iconButton.getId() != R.id.left_menu_edit_button)
            setCheckMark(iconButton);
    }

    public void handleInitCategoryButtonsIfNeeded() {
        LinearLayout buttonsContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_buttons_container);
        // Rebuilds only when no category buttons were added, e.g. when the categories first held
        // only "all"; otherwise the buttons would be added twice.
        if (buttonsContainer.getChildCount() <= BUTTONS_COUNT_WITHOUT_CATEGORY_BUTTONS) {
            initCategoryButtons();
        }
    }

    public void setButtonSelectedByCategoryId(long categoryId) {
        // An id with no button marks the "all" button instead.
        IconButton iconButton = getButtonByTag(String.valueOf(categoryId));
        setCheckMark(iconButton);
    }

    public void setAllEditionsButtonSelected() {
        IconButton iconButton = getButtonByTag(TAG_ALL_BUTTON);
        setCheckMark(iconButton);
    }

    public void showDeleteButton() {
        // Showing follows the deletion_mode_enabled flag, so the button may stay hidden; hiding
        // always applies.
        mDeleteButton.setVisibility(Branding.getVisibilityForBoolean("deletion_mode_enabled"));
    }

    public void hideDeleteButton() {
        mDeleteButton.setVisibility(View.GONE);
    }
}
