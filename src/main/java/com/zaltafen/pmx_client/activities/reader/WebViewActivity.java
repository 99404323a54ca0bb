/*
 * Supplies the layout and WebView id to BaseWebViewWidgetActivity and loads the widget's content
 * as the url.
 */
package com.zaltafen.pmx_client.activities.reader;

import com.zaltafen.pmx_client.R;

/**
 * Shows a web widget (internal url, Facebook, Twitter, YouTube or a plain web widget) by loading
 * its url inside the app.
 */
public class WebViewActivity extends BaseWebViewWidgetActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_widget;
    }

    @Override
    protected int getWebViewResId() {
        return R.id.activity_widget_webview;
    }

    @Override
    protected void loadWidgetContent() {
        // For url widgets the content is the url.
        mWebView.loadUrl(mWidget.mContent);
    }
}
