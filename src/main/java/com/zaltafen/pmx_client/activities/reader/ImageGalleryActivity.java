/*
 * Shows image widgets in a ViewPager, with the current image's description in a text view. When
 * the swipeable-gallery branding flag is set, it loads the on-disk image widgets of the opened
 * widget's edition and pages to the opened one. Otherwise the pager holds only the opened widget.
 * Page selections update the tracked position, which is saved across recreation and, when
 * restored, used instead of the opened widget's index.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ImageWidgetFragmentPagerAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Branding;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseWidgetActivity implements
        ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = ImageGalleryActivity.class
            .getSimpleName();
    private static final String BUNDLE_KEY_POSITION = "page_position";
    private List<Widget> mImageWidets;
    private ViewPager mViewPager;
    private ImageWidgetFragmentPagerAdapter mViewPagerAdapter;
    private int mPosition;
    private boolean mIsPositionRestored;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_image_gallery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only after super.onCreate returns, so any step the base class finishes
        // synchronously, such as initViews for a widget already on disk with swiping off, still
        // sees mPosition 0 and no restored flag.
        initSavedInstanceStateFields(savedInstanceState);
    }

    private void initSavedInstanceStateFields(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(BUNDLE_KEY_POSITION);
            mIsPositionRestored = true;
        }
    }

    @Override
    protected void initViews() throws Exception {
        handleInitImageWidgets();
    }

    private void handleInitImageWidgets() throws PageNotFoundException {
        if (Branding.getBoolean("reader_image_gallery_swipeable_enabled")) {
            initImageWidgetsOnDiskOfEditionAsync();
        } else {
            mImageWidets = new ArrayList<Widget>();
            mImageWidets.add(mWidget);
            initViewPager();
        }

    }

    private void initImageWidgetsOnDiskOfEditionAsync()
            throws PageNotFoundException {
        // The circle stays up until the edition's widgets arrive; position handling happens only
        // on this path, because the single-image pager has nothing else to select.
        showProgressCircle();
        AsyncDatabaseHelper.getImageWidgetsOnDiskOfEdition(
                mWidget.getEditionId(),
                new AutomatikInvokerTaskListener<List<Widget>>() {

                    @Override
                    public void onTaskFinished(List<Widget> widgets) {
                        mImageWidets = widgets;
                        dismissProgressCircle();
                        initViewPager();
                        handlePositionInGallery();
                    }

                });
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.activity_image_gallery_view_pager);
        mViewPagerAdapter = new ImageWidgetFragmentPagerAdapter(
                getSupportFragmentManager(), this, mImageWidets);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        // onPageSelected is not called for the page shown first.
        if (mPosition < mImageWidets.size()) {
            // Skipped for an empty list or a restored position past its end; with one widget and
            // position 0, that widget's description is shown.
            refreshText();
        }
    }

    private void handlePositionInGallery() {
        initPositionIfNeeded();
        selectImage();
    }

    private void initPositionIfNeeded() {
        // Only a position that was not restored is computed from the opened widget.
        if (!mIsPositionRestored) {
            mPosition = getWidgetPositionInGallery();
        }
    }

    private int getWidgetPositionInGallery() {
        // Matches by mId and returns the first hit; for ids 7, 12 and 15 with an opened widget of
        // id 12 the result is 1, and a widget absent from the list falls back to the first image.
        for (int i = 0; i < mImageWidets.size(); i++) {
            if (mImageWidets.get(i).mId == mWidget.mId) {
                return i;
            }
        }
        return 0;
    }

    private void selectImage() {
        // Passing false jumps straight to the page without the smooth-scroll animation.
        mViewPager.setCurrentItem(mPosition, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        refreshText();
    }

    private void refreshText() {
        TextView description = (TextView) findViewById(R.id.activity_image_galery_description);
        // mPosition must be a valid index here; onPageSelected takes it from the pager, and
        // initViewPager checks it against the list size before calling.
        description.setText(mImageWidets.get(mPosition).mDescription);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the position is saved; on recreation the widget list is loaded again through the
        // base class.
        outState.putInt(BUNDLE_KEY_POSITION, mPosition);
    }
}
