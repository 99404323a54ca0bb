/*
 * An indeterminate ProgressBar that picks its starting visibility from its layout attributes. It
 * toggles only between VISIBLE and GONE, so a hidden circle takes no room in the layout.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Indeterminate spinning progress circle. It starts hidden unless its layout sets a visibility,
 * and is toggled with show and dismiss.
 */
public class ProgressCircleView extends ProgressBar {
    /**
     * Namespace of the platform's own xml attributes, used only to look up the visibility
     * attribute.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    public ProgressCircleView(Context context) {
        super(context);
        init(null);
    }

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setIndeterminate(true);
        // A view built in code, where attrs is null, always starts GONE. A layout that sets
        // visibility, even to visible, keeps its choice, because only a missing attribute leads to
        // hiding.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NAMESPACE, "visibility") == null) {
            setVisibility(View.GONE);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }

    /**
     * Both INVISIBLE and GONE count as not visible here, not just the GONE that dismiss sets.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }
}
