/*
 * TextView subclass that only changes defaults in every constructor: content is centred both ways
 * and font padding is removed, so a glyph sits in the middle of its box.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows one text icon, e.g. an R.string.icon_* glyph, centred. Its text colour may be a selector,
 * since callers mark the active icon with setSelected.
 */
public class IconView extends TextView {

    public IconView(Context context) {
        super(context);
        init();
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        // Without font padding no extra space is added above and below the glyph.
        setIncludeFontPadding(false);
    }
}
