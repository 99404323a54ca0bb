/*
 * Shows the server's conditions and terms pages in two WebViews inside the dialog. onCreate only
 * puts in the fragment; the fragment's view creation calls back into initViews, which reads the
 * urls from ServerUrlHolder and loads each into its WebView. When the API urls are not set yet,
 * neither page loads and the exception's message is shown as a long toast.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

/**
 * Dialog that shows the server's conditions and terms pages.
 */
public class ImprintActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new ImprintFragment());
    }

    private void initViews(View view) {
        try {
            // Throws ApiNotInitializedException until ServerUrlHolder has been given urls; both
            // loads are inside the try, so in that case neither page is loaded.
            ApiUrls apiUrls = ServerUrlHolder.getApiUrls();
            loadUrl((WebView) view.findViewById(R.id.imprint_conditions_webview), apiUrls.mConditionsUrl);
            loadUrl((WebView) view.findViewById(R.id.imprint_terms_webview), apiUrls.mTermsUrl);
        } catch (ApiNotInitializedException exception) {
            // The dialog stays open with both WebViews empty; the user only sees the toast.
            Toaster.toastLong(exception.getMessage());
        }
    }

    private void loadUrl(WebView webView, String url) {
        // Keeps links and redirects inside the dialog instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    /**
     * Holds the pages inside the dialog's fragment container.
     */
    public static class ImprintFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching, because the fragment manager adds the view; the cast on
            // the next line ties this fragment to ImprintActivity.
            View view = inflater.inflate(R.layout.activity_imprint, container, false);
            ((ImprintActivity) getActivity()).initViews(view);
            return view;
        }
    }
}
