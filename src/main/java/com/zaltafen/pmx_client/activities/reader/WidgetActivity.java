/*
 * Shows a widget's content in a WebView by loading index.html from the widget's local folder, and
 * supplies the layout and WebView ids to BaseWebViewWidgetActivity; a load failure is logged and
 * toasted, and the activity stays open.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Toaster;

public class WidgetActivity extends BaseWebViewWidgetActivity {

    private static final String LOG_TAG = WidgetActivity.class
            .getSimpleName();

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
        tryLoadWidgetUrl();
    }

    private void tryLoadWidgetUrl() {
        try {
            // The file name is appended with no separator, so the path from getLocalFilePath must
            // already end with one.
            mWebView.loadUrl(mWidget.getLocalFilePath() + "index.html");
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryLoadWidgetUrl ::" + e, e);
            Toaster.toastShort(R.string.toast_error_widget_is_corrupt);
        }
    }

    
}
