/*
 * Loads one widget and shows it in a full-screen activity with no title bar. It reads the widget
 * id from the launching intent and loads the widget from the database. If the widget is
 * downloadable and its resource is not on disk yet, it downloads the resource first while a
 * progress circle is shown. Only then does it call the subclass's initViews. A failed widget
 * lookup or an exception from initViews is logged, reported with a short toast and ends the
 * activity. Subclasses supply the layout, and that layout has to contain the progress circle view.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseFragmentActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.views.ProgressCircleView;

public abstract class BaseWidgetActivity extends BaseFragmentActivity {

    public static final String INTENT_KEY_WIDGET_ID = "widget_id";
    private ProgressCircleView mProgressCircle;
    protected Widget mWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyScreenOrientation(this);
        // The window feature and flags are set before setContentView because Android refuses
        // requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutResId());
        // The progress circle is looked up before the widget is loaded because loading may start a
        // download that shows it straight away.
        initProgressCircle();
        tryInitWidget();
    }

    private void initProgressCircle() {
        mProgressCircle = (ProgressCircleView) findViewById(R.id.activity_image_gallery_progress);
    }

    private void tryInitWidget() {
        try {
            initWidget();
        } catch (WidgetNotFoundException e) {
            handleError(e);
        }
    }

    private void initWidget() throws WidgetNotFoundException {
        // A missing extra falls back to id 0 and is looked up like any other id; a
        // WidgetNotFoundException from the lookup reaches handleError and ends the activity.
        long widgetId = getIntent().getLongExtra(INTENT_KEY_WIDGET_ID, 0);
        mWidget = DatabaseHelper.getWidget(widgetId);
        handleDownloadWidget();
    }

    private void handleDownloadWidget() {
        // Views are built only once the resource exists: a downloadable widget without its
        // resource on disk waits for the download callback, and any other widget goes straight to
        // initViews.
        if (mWidget.isDownloadableWidget() && !mWidget.hasResourceOnDisk()) {
            downloadWidgetAsync();
        } else {
            tryInitViews();
        }
    }

    private void downloadWidgetAsync() {
        showProgressCircle();
        DownloadManager.getInstance().downloadSeparateWidgetAsync(mWidget,
                new DownloadListener() {

            @Override
            public void onWidgetDownloaded(Widget widget) {
                dismissProgressCircle();
                tryInitViews();
            }
        });
    }

    protected abstract void initViews() throws Exception;

    private void tryInitViews() {
        try {
            initViews();
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void handleError(Exception e) {
        Log.e(getClass().getSimpleName(), ":: tryInitViews ::" + e, e);
        Toaster.toastShort(R.string.toast_widget_not_found);
        finish();
    }

    public void onClickCloseButton(View v) {
        finish();
    }

    protected void showProgressCircle() {
        mProgressCircle.show();
    }

    protected void dismissProgressCircle() {
        mProgressCircle.dismiss();
    }

    protected abstract int getLayoutResId();

}
