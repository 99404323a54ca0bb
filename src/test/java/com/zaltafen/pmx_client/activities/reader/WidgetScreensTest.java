/*
 * Drives the reader and its widget screens with Robolectric against a server on which edition 101
 * is bought and fully downloaded before every test. setUp clears the cached edition tables,
 * updates the profile, grants the purchase and waits for the bus event marking the end of the
 * download. Each test then opens the reader, taps a widget's hotzone or launches a screen by
 * widget id, and asserts on the activity that starts. Every controller built is kept in sSCREENS
 * and torn down after the test, and the edition's files are deleted so the next test downloads
 * them again.
 */
package com.zaltafen.pmx_client.activities.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.stub.PmxServerStub;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * The widget screens as the reader opens them, on a downloaded edition of the stand-in server: hotzone taps on the
 * reader's pages, the toolbar's image list, and the screens started with a widget id.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest {

    // Widgets of the stand-in's edition 101: page id * 100 + place on the page.
    private static final long TEXT = 1010101;
    private static final long IMAGE = 1010102;
    private static final long IMAGE_CLIPPING = 1010103;
    private static final long VIDEO = 1010104;
    private static final long AUDIO = 1010201;
    private static final long CLASSIC = 1010202;
    private static final long URL_INTERN = 1010302;

    /**
     * Static because the static build helper adds to it. tearDown destroys every screen listed
     * here and then empties it.
     */
    private static final List<ActivityController<?>> sScreens = new ArrayList<ActivityController<?>>();
    /**
     * Set by the bus subscriber below when the edition download ends; setUp waits on it.
     */
    private final AtomicBoolean mDownloaded = new AtomicBoolean();
    /**
     * Cover of edition 101, read after the purchase is granted; openReader and the download both
     * start from it.
     */
    private Cover mCover;

    @Before
    public void setUp() throws Exception {
        // images are decoded as a device does: damaged data gives no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        // Cleared so this test's profile and edition requests carry no ETags kept from an earlier
        // test.
        ETagCache.removeAllETags();
        // the app's database outlives the test: the edition is read afresh, the reader opens on its first page
        for (Class<?> table : new Class<?>[] { Edition.class, Page.class, Widget.class, Bookmark.class }) {
            DatabaseAdapter.getInstance().clearTable(table);
        }
        // Registered before the download starts, so its finished event cannot be missed.
        EventBusProvider.getInstance().register(this);
        Host.createAccount();
        // Only a finished update or an unchanged profile sets the flag; the failure callbacks
        // leave it unset, so the wait below never ends through them.
        AtomicBoolean updated = new AtomicBoolean();
        new ProfileUpdater(new UpdateListener<Profile>() {
            @Override public void onJsonParsed(Profile profile) { }
            @Override public void onDatabaseUpdated(Profile profile) { updated.set(true); }
            @Override public void onDatabaseUpdateFailed() { }
            @Override public void onResponseFailed(String errorMessage) { }
            @Override public void onNothingDidChange() { updated.set(true); }
        }).requestUpdate();
        Host.await(updated::get);
        // Needs the auth token that createAccount and the profile update leave in the preferences.
        PmxServerStub.grantPurchase(PreferencesHelper.getAuthToken(), 101);
        mCover = DatabaseHelper.getCover(101);
        // The tests then read pages, widgets and local file paths from the database.
        DownloadManager.getInstance().setPersistingEnabled(true);
        DownloadManager.getInstance().startEditionDownloadAsyncIfNetwork(mCover);
        Host.await(mDownloaded::get);
    }

    @After
    public void tearDown() {
        // the app's bus outlives the test: screens still resumed would get the next test's events
        for (ActivityController<?> screen : sScreens) {
            // setup() took each screen to resumed, so it has to be paused and stopped before it
            // can be destroyed.
            screen.pause().stop().destroy();
        }
        sScreens.clear();
        // the edition's files outlive it too: later tests download the edition anew
        FileHelper.deleteFile(FileHelper.getPathToEdition(101));
        EventBusProvider.getInstance().unregister(this);
        // Stops the server that setUp started through Host.startServer.
        PmxServerStub.stop();
    }

    @Subscribe
    public void on(EditionDownloadFinishedEvent event) {
        mDownloaded.set(true);
    }

    @Test
    public void imageGalleryShowsTheImageAndTheEditionsImagesOnDisk() throws Exception {
        ReaderActivity reader = openReader();
        Activity gallery = open(tap(reader, IMAGE));
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.activity_image_gallery_view_pager);
        // Ids of the image widgets whose files are on disk; the gallery pages over exactly these.
        List<Long> onDisk = DatabaseHelper.getImageWidgetsOnDiskOfEdition(101).stream().map(w -> w.mId).toList();
        assertTrue(onDisk.contains(IMAGE) && onDisk.size() == 2);
        assertEquals(onDisk.size(), pager.getAdapter().getCount());
        // The gallery opens at the tapped image's place in the on-disk list, not at its start.
        assertEquals(onDisk.indexOf(IMAGE), pager.getCurrentItem());
        assertShowsImage(gallery, pager, "Town hall");

        // Not swipeable: the gallery of the toolbar's image list holds the tapped image alone.
        Branding.setBoolean("reader_image_gallery_swipeable_enabled", false);
        // The slider is opened first, so the toolbar's image button can be used.
        reader.onClickOpenMenuSlider(reader.findViewById(R.id.slider_grip_button));
        reader.onClickToolbarGallery(reader.findViewById(R.id.toolbar_button_image));
        ListView list = (ListView) reader.findViewById(R.id.reader_toolbar_list);
        // performItemClick needs a laid-out row, so the wait covers both the adapter's rows and
        // the list's child views.
        Host.await(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        // The first row is expected to open the image described as "Town hall", as the assertions
        // below check.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        gallery = open(shadowOf(reader).getNextStartedActivity());
        ViewPager single = (ViewPager) gallery.findViewById(R.id.activity_image_gallery_view_pager);
        assertEquals(1, single.getAdapter().getCount());
        assertShowsImage(gallery, single, "Town hall");
    }

    @Test
    public void classicWidgetDownloadsUnpacksAndLoadsItsIndexHtml() throws Exception {
        Widget widget = DatabaseHelper.getWidget(CLASSIC);
        String folder = FileHelper.getPathToWidgetFolder(widget);
        // With the folder gone, the screen has to download and unpack the widget before it can
        // show it.
        FileHelper.deleteFile(folder);
        Intent intent = launched(context -> ActivityLauncher.launchWidgetActivity(context, CLASSIC));
        // the download waits until the screen shows its progress circle
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTasks are collected here instead of run, so the progress circle can be seen before
        // the download can end.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity screen = build(WidgetActivity.class, intent);
        View progress = screen.findViewById(R.id.activity_image_gallery_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Resets the executor override before the held tasks are handed to the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        WebView webView = (WebView) screen.findViewById(R.id.activity_widget_webview);
        // The loaded URL is set only once the unpacking is done; the assertions below depend on
        // it.
        Host.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(FileHelper.isFile(folder + "/index.html"));
        assertEquals("file://" + folder + "/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void corruptOrMissingWidgetClosesWithToast() throws Exception {
        // Overwrites the downloaded clipping with bytes that are not an image. With invalid image
        // data disallowed in setUp, decoding it gives no bitmap.
        try (FileOutputStream out = new FileOutputStream(DatabaseHelper.getWidget(IMAGE_CLIPPING).getLocalFilePath())) {
            out.write("no image".getBytes());
        }
        Activity clipping = open(tap(openReader(), IMAGE_CLIPPING));
        assertTrue(clipping.isFinishing());
        assertEquals(clipping.getString(R.string.toast_widget_not_found), ShadowToast.getTextOfLatestToast());

        // Without the reset, the earlier toast would still be the latest one and the second check
        // would pass on its own.
        ShadowToast.reset();
        // 424242 is an id with no widget row, so the screen starts with nothing to load.
        Activity missing = open(launched(context -> ActivityLauncher.launchWidgetActivity(context, 424242)));
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.toast_widget_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textWidgetOpensItsArticle() throws Exception {
        Activity article = open(tap(openReader(), TEXT));
        assertTrue(article instanceof ArticleActivity);
        assertEquals("The spring elections brought a record turnout in the harbour district.",
                ((TextView) article.findViewById(R.id.activity_article_text)).getText().toString());
    }

    @Test
    public void internalUrlWidgetLoadsItsUrlInTheWebView() throws Exception {
        Activity screen = open(tap(openReader(), URL_INTERN));
        assertTrue(screen instanceof WebViewActivity);
        WebView webView = (WebView) screen.findViewById(R.id.activity_widget_webview);
        assertEquals("http://example.com/city", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void imageClippingWidgetShowsItsImage() throws Exception {
        // Started by widget id rather than by a tap. tearDown deleted the files, so the clipping
        // is a fresh download, not the file damaged by the earlier test.
        Activity screen = open(launched(context -> ActivityLauncher.launchImageClippingActivity(context,
                IMAGE_CLIPPING)));
        assertTrue(screen instanceof ImageClippingActivity);
        assertFalse(screen.isFinishing());
        assertNotNull(((ImageView) screen.findViewById(R.id.activity_image_clipping_image)).getDrawable());
    }

    @Test
    public void videoAndAudioWidgetsPlayOnThePage() throws Exception {
        ReaderActivity reader = openReader();
        // The video plays inside the page, so no activity is expected and the returned intent is
        // ignored.
        tap(reader, VIDEO);
        VideoView video = find(currentPage(reader).getView(), VideoView.class);
        assertNotNull(video);
        assertEquals(DatabaseHelper.getWidget(VIDEO).getLocalFilePath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        String audioPath = DatabaseHelper.getWidget(AUDIO).getLocalFilePath();
        // Robolectric's MediaPlayer shadow plays only sources it has media info for. This one
        // lasts 1000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects every player created, to prove the tap makes exactly one and starts it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        tap(reader, AUDIO);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    /** The reader as the kiosk opens it, its current page laid out with its hotzones. */
    private ReaderActivity openReader() {
        Intent intent = launched(context -> ActivityLauncher.launchReaderActivity(context, mCover));
        ReaderActivity reader = build(ReaderActivity.class, intent);
        // The hotzones can only be hit once the visible page's image has a width.
        Host.await(() -> currentPage(reader) != null && currentPage(reader).mImageView.getWidth() > 0);
        // Drains every activity the reader started while opening, so tap answers only what the tap
        // itself starts.
        while (shadowOf(reader).getNextStartedActivity() != null) {
            // the reader's help screen at its first opening
        }
        return reader;
    }

    /** Taps the middle of the widget's hotzone on the reader's current page; answers the screen it starts. */
    private Intent tap(ReaderActivity reader, long widgetId) throws Exception {
        Widget widget = DatabaseHelper.getWidget(widgetId);
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(widget.getPageIndex());
        Host.await(() -> currentPage(reader) != null && currentPage(reader).mImageView.getWidth() > 0);
        // Runs the layout and other main-thread work still queued after the page change.
        shadowOf(Looper.getMainLooper()).idle();
        PageFragment page = currentPage(reader);
        // the page's hotzone views, in the order of its widgets
        int index = 0;
        // Position of the widget in its page's widget list. The widget must be on that list, or
        // the index runs past its end.
        while (widget.getPage().getWidgets().get(index).mId != widgetId) {
            index++;
        }
        ViewGroup hotzones = (ViewGroup) page.getView().findViewById(R.id.page_fragment_hotzone_container);
        View hotzone = null;
        // Counts only children whose class is exactly View, the hotzones. The index-th of them is
        // taken: with children [ImageView, View, View] and index 1, it is the child at 2. The loop
        // has no bound, so the container must hold at least index + 1 of them.
        for (int i = 0, zone = 0; hotzone == null; i++) {
            if (hotzones.getChildAt(i).getClass() == View.class && zone++ == index) {
                hotzone = hotzones.getChildAt(i);
            }
        }
        // The centre of the hotzone in the container's coordinates, dispatched unchanged to the
        // page's image view.
        float x = (hotzone.getLeft() + hotzone.getRight()) / 2f;
        float y = (hotzone.getTop() + hotzone.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        page.mImageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point make a tap.
        page.mImageView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper 500 ms, so click handling that is posted or delayed runs before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Null when the tap starts no activity, as for video and audio.
        return shadowOf(reader).getNextStartedActivity();
    }

    private static PageFragment currentPage(ReaderActivity reader) {
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // The visible page with a view; answers null while the pager has not yet built it.
            if (fragment instanceof PageFragment && fragment.getUserVisibleHint() && fragment.getView() != null) {
                return (PageFragment) fragment;
            }
        }
        return null;
    }

    /** The intent the app starts through ActivityLauncher from a screen. */
    private static Intent launched(Consumer<Activity> launch) {
        // A bare Activity is used only to capture the intent that ActivityLauncher would start.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        launch.accept(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Builds the started screen and waits for its widget (fetched first if downloadable). */
    private static Activity open(Intent intent) throws Exception {
        // Builds the class the intent names, so callers get the actual screen type, such as
        // ArticleActivity or WebViewActivity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = build(type, intent);
        View progress = activity.findViewById(R.id.activity_image_gallery_progress);
        // Looks the progress view up by the image gallery's id and waits until it is no longer
        // visible, which ends any fetch of the widget.
        Host.await(() -> progress.getVisibility() != View.VISIBLE);
        return activity;
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Kept before setup() runs, so tearDown destroys the screen even if setup fails partway.
        sScreens.add(controller);
        return controller.setup().get();
    }

    private static void assertShowsImage(Activity gallery, ViewPager pager, String description) {
        assertEquals(description,
                ((TextView) gallery.findViewById(R.id.activity_image_galery_description)).getText().toString());
        // The pager's first child is the page checked, and its image must have a drawable, so it
        // was decoded.
        ImageView image = find(pager.getChildAt(0), ImageView.class);
        assertNotNull(image.getDrawable());
    }

    /**
     * Depth-first search that answers the first view of the type in pre-order, the view itself
     * included, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
