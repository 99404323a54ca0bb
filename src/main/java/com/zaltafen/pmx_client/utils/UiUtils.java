package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.models.search.SearchResult;

/**
 * The UIUtils is a helper class for kinds of utils related to UI.
 * 
 */
public class UiUtils {
    
    public static final String BOLD_START_TAG = "<b>";
    public static final String BOLD_END_TAG = "</b>";

    /**
     * Show keyboard.
     */
    public static void showKeyBoard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * This method will hide the keyboard.
     * 
     * @param context
     * @param editText
     *            EditText view attached to the keyboard
     */
    public static void dismissKeyboard(Context context, EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * This method hide the keyboard.
     * 
     * @param activity
     */
    public static void dismissKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The mode only applies at the next focus, so a keyboard shown now is hidden as well.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void prepareTextViewForSearchResult(SearchResult result, TextView textView,
            int nextCharCount) {
        String preparedArticleText = prepareArticleText(result, nextCharCount);
        // The phrase is looked up again in the prepared text, which starts with "...", so a found
        // index is at least 3. Both sides are lower-cased, so matching ignores case.
        int idxOfSearchWord = preparedArticleText.toLowerCase().indexOf(result.mSearchPhrase.toLowerCase());
        int idxOfSearchWordBoldBegin = idxOfSearchWord;
        int idxOfSearchWordBoldEnd = idxOfSearchWordBoldBegin + result.mSearchPhrase.length();

        // Adding different styles to text view (bold, etc.)
        if (!TextUtils.isEmpty(preparedArticleText) && idxOfSearchWord >= 0 && idxOfSearchWordBoldEnd > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(TextUtils.htmlEncode(preparedArticleText.substring(0, idxOfSearchWordBoldBegin))).append(BOLD_START_TAG)
                    .append(TextUtils.htmlEncode(preparedArticleText.substring(idxOfSearchWordBoldBegin, idxOfSearchWordBoldEnd)))
                    .append(BOLD_END_TAG)
                    .append(TextUtils.htmlEncode(preparedArticleText.substring(idxOfSearchWordBoldEnd, preparedArticleText.length())));
            // The article text is HTML-encoded, so only the bold tags are read as markup.
            Spanned boldText = Html.fromHtml(sb.toString());
            textView.setText(boldText);
        }
    }

    private static String prepareArticleText(SearchResult result, int nextCharCount) {
        // SearchedPhrase index in the article text
        int searchedPhraseIndex = result.mArticleText.toLowerCase()
                .indexOf(result.mSearchPhrase.toLowerCase());

        int searchedTextStartIndex = Math.max(0, searchedPhraseIndex - nextCharCount);
        // The window ends nextCharCount after the phrase start, or at the phrase end if that is
        // later, so the phrase is never cut off. Example: phrase at 50, nextCharCount 20, article
        // length 60 gives substring(30, 60).
        int searchedTextEndIndex = Math.min(searchedPhraseIndex
                + Math.max(nextCharCount, result.mSearchPhrase.length()), result.mArticleText.length());

        String searchedText = result.mArticleText.substring(searchedTextStartIndex,
                searchedTextEndIndex);

        // Ellipses are added on both sides, even when the window reaches the start or end of the
        // article.
        return "..." + searchedText + "...";
    }

    public static void setTextBold(TextView textView) {
        CharSequence cs = textView.getText();
        if (!TextUtils.isEmpty(cs)) {
            // The text goes through toString and HTML, so any existing spans on the view are
            // replaced.
            String text = BOLD_START_TAG + cs + BOLD_END_TAG;
            Spanned boldText = Html.fromHtml(text);
            textView.setText(boldText);
        }
    }

    /**
     * Sets position for a view according to a given coordinates
     * 
     * @param innerView
     * @param xPosition
     * @param yPosition
     */
    public static void setPosition(View innerView, int xPosition, int yPosition) {
        // This constructor copies only width and height. Existing margins and RelativeLayout rules
        // are dropped, and the view must be a child of a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                innerView.getLayoutParams());
        // Coordinates become left and top margins in pixels; right and bottom are reset to 0.
        layoutParams.setMargins(xPosition, yPosition, 0, 0);
        innerView.setLayoutParams(layoutParams);
    }

    /**
     * This method automatically applies the screen orientation during run time of the given activity.
     * The related flags from the Branding are being used to get the currently wanted orientation to apply.
     * If both the landscape and portrait options are enabled then this method does nothing and it keeps the default
     * system value for the activity's orientation.
     * 
     * @param activity
     *            which screen orientation should be applied
     */
    public static void applyScreenOrientation(Activity activity) {
        boolean isLandscapeOnly = false;
        boolean isPortraitOnly = false;
        boolean isLandscapeEnabled = Branding
                .getBoolean("reader_orientation_landscape_enabled");
        boolean isPortraitEnabled = Branding
                .getBoolean("reader_orientation_portrait_enabled");

        // Only exactly one enabled flag locks the orientation. Both enabled, or both disabled,
        // leaves the activity as it is.
        if (isLandscapeEnabled && !isPortraitEnabled) {
            isLandscapeOnly = true;
        }
        if (!isLandscapeEnabled && isPortraitEnabled) {
            isPortraitOnly = true;
        }

        if (isLandscapeOnly) {
            // The sensor variants still allow either landscape (or either portrait) direction.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isPortraitOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } // else flags for both orientations are branded, do nothing and keep the system's default
    }
}
