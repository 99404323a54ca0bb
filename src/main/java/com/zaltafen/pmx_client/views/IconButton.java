/*
 * Builds its three children in code at construction, fills them from layout attributes and ties
 * each icon's visibility to whether it has text. Text setters pass straight to the middle
 * TextView, while the icon setters also refresh the icon's visibility.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * Menu button made of a left icon, a text and a right icon in one row. In layouts the icons come
 * from app:leftIcon and app:rightIcon, the text from android:text; an empty icon takes no space.
 * The children are not clickable, so clicks and android:onClick go to the button itself.
 */
public class IconButton extends LinearLayout {
    private IconView mLeftIcon;
    private TextView mText;
    private IconView mRightIcon;

    public IconButton(Context context) {
        super(context);
        init(null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Runs from every constructor; the children must exist before applyAttributes fills them, and
     * visibility is refreshed only after the texts are set.
     */
    private void init(AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);

        Context context = getContext();
        // Both icons get the same fixed width from resources, while the text has width 0 and
        // weight 1, so it takes all remaining space and stays on one line.
        int iconWidth = getResources().getDimensionPixelSize(R.dimen.icon_button_icon_width);
        mLeftIcon = new IconView(context);
        mText = new TextView(context);
        mText.setSingleLine(true);
        mRightIcon = new IconView(context);
        addView(mLeftIcon, new LayoutParams(iconWidth, LayoutParams.WRAP_CONTENT));
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mRightIcon, new LayoutParams(iconWidth, LayoutParams.WRAP_CONTENT));

        // attrs is null only from the code-only constructor; then all children stay empty and both
        // icons end up GONE.
        if (attrs != null) {
            applyAttributes(attrs);
        }
        refreshIconVisibility(mLeftIcon);
        refreshIconVisibility(mRightIcon);
    }

    private void applyAttributes(AttributeSet attrs) {
        // A missing attribute gives null, which a TextView shows as empty text, so that icon is
        // hidden by the refresh in init.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.IconButton);
        mLeftIcon.setText(array.getText(R.styleable.IconButton_leftIcon));
        mRightIcon.setText(array.getText(R.styleable.IconButton_rightIcon));
        mText.setText(array.getText(R.styleable.IconButton_android_text));
        // One optional colour, possibly a selector, is applied to all three children so icons and
        // text always match.
        ColorStateList textColor = array.getColorStateList(R.styleable.IconButton_android_textColor);
        if (textColor != null) {
            mLeftIcon.setTextColor(textColor);
            mText.setTextColor(textColor);
            mRightIcon.setTextColor(textColor);
        }
        // The TypedArray must be recycled once all values are read.
        array.recycle();
    }

    /**
     * An icon without text takes no space. Giving it text shows it again, unless it was made
     * invisible with setLeftIconVisible.
     */
    private void refreshIconVisibility(IconView icon) {
        // A TextView never returns null from getText, so the length check covers both unset and
        // empty icons.
        if (icon.getText().length() == 0) {
            icon.setVisibility(View.GONE);
        } else if (icon.getVisibility() == View.GONE) {
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setText(int resId) {
        mText.setText(resId);
    }

    public CharSequence getText() {
        return mText.getText();
    }

    public void setLeftIcon(String icon) {
        // Passing null or an empty string hides the icon with GONE, which also frees its
        // fixed-width slot.
        mLeftIcon.setText(icon);
        refreshIconVisibility(mLeftIcon);
    }

    /**
     * A hidden left icon still takes its space, so the texts of buttons in a column stay aligned.
     */
    public void setLeftIconVisible(boolean visible) {
        // This bypasses refreshIconVisibility, so making an icon without text VISIBLE shows an
        // empty slot of icon width.
        mLeftIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRightIcon(String icon) {
        // Passing null or an empty string hides the icon with GONE, which also frees its
        // fixed-width slot.
        mRightIcon.setText(icon);
        refreshIconVisibility(mRightIcon);
    }
}
