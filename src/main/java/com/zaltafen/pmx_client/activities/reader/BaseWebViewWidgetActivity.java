/*
 * Base of the widget screens that show their widget in a WebView. initViews, called by
 * BaseWidgetActivity, first configures the WebView from the subclass's id and then lets the
 * subclass load its content into mWebView. LocalFileWebView turns plain absolute paths into file
 * URLs before loading.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Widget screen that shows its widget in a WebView. Links open inside the WebView; JavaScript and
 * local files are allowed, as packaged widgets are local HTML.
 */
public abstract class BaseWebViewWidgetActivity extends BaseWidgetActivity {

    private static final String FILE_SCHEME = "file://";
    /**
     * Null until initWebView runs; subclasses use it in loadWidgetContent.
     */
    protected WebView mWebView;

    @Override
    protected void initViews() throws Exception {
        // Must come before loadWidgetContent, which uses mWebView.
        initWebView();
        loadWidgetContent();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The cast requires the view with this id to be a WebView.
        mWebView = (WebView) findViewById(getWebViewResId());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient());
    }

    protected abstract int getWebViewResId();

    protected abstract void loadWidgetContent();

    /**
     * WebView of the widget layouts. Widget files are stored as plain paths, so a path given to
     * loadUrl is turned into a file URL.
     */
    public static class LocalFileWebView extends WebView {

        public LocalFileWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url.startsWith("/") ? FILE_SCHEME + url : url);
        }
    }
}
