/*
 * A determinate horizontal ProgressBar that starts GONE; callers show or hide it and pass each new
 * value to animateProgress, which animates from the value now shown.
 */
package com.zaltafen.pmx_client.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Horizontal bar of the files of an edition on disk. It starts hidden and moves smoothly to each
 * new progress.
 */
public class DownloadProgressBar extends ProgressBar {

    private static final long PROGRESS_DURATION = 500L;

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is passed as the default style attribute, so even the code-only
        // constructor gets a bar instead of the default spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setVisibility(View.GONE);
    }

    public void animateProgress(int progress) {
        // Animates the "progress" property through setProgress, starting at the shown value; e.g.
        // from 40 to 70 over 500 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", getProgress(), progress);
        animator.setDuration(PROGRESS_DURATION);
        animator.start();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
