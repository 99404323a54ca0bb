package com.zaltafen.pmx_client.updaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.requests.FileDownloadRequest;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.stub.PmxServerStub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's server flows through its own code against the in-process stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowTest {

    private final List<Object> mEvents = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // as the splash screen does at every launch
        ETagCache.removeAllETags();
        EventBusProvider.getInstance().register(this);
        Host.createAccount();
    }

    @After
    public void tearDown() {
        EventBusProvider.getInstance().unregister(this);
        PmxServerStub.stop();
    }

    @Subscribe public void on(EditionParsedEvent event) { mEvents.add(event); }
    @Subscribe public void on(PageDownloadedEvent event) { mEvents.add(event); }
    @Subscribe public void on(WidgetDownloadedEvent event) { mEvents.add(event); }
    @Subscribe public void on(EditionDownloadFinishedEvent event) { mEvents.add(event); }
    @Subscribe public void on(EditionRequestFailedEvent event) { mEvents.add(event); }

    @Test
    public void accountProfileAndNextCovers() throws Exception {
        assertFalse(PreferencesHelper.getAuthToken().isEmpty());
        assertTrue(ServerUrlHolder.getLoginUrl().startsWith(ServerUrlHolder.getBaseServerUrl()));
        assertEquals(PreferencesHelper.getApiUrls().mLoginUrl, ServerUrlHolder.getLoginUrl());

        assertEquals("updated", updateProfile());
        assertTrue(DatabaseHelper.getCategoriesCount() > 1);
        Category category = DatabaseHelper.getCategory(1);
        int coversBefore = DatabaseHelper.getCovers(FilterMode.CATEGORIES, 1).size();
        assertTrue(category.mCurrentPageNumber < category.mTotalPages);
        assertEquals("unchanged", updateProfile());

        final AtomicReference<String> result = new AtomicReference<String>();
        new NextCoversUpdater(category, recording(result)).requestUpdate();
        Host.await(() -> result.get() != null);
        assertEquals("updated", result.get());
        assertTrue(DatabaseHelper.getCovers(FilterMode.CATEGORIES, 1).size() > coversBefore);
        assertEquals(category.mCurrentPageNumber + 1, DatabaseHelper.getCategory(1).mCurrentPageNumber);
    }

    @Test
    public void editionDownloadPostsEventsAndLeavesFiles() throws Exception {
        updateProfile();
        Cover cover = DatabaseHelper.getCover(101);
        DownloadManager.getInstance().setPersistingEnabled(true);
        DownloadManager.getInstance().startEditionDownloadAsyncIfNetwork(cover);
        Host.await(() -> !mEvents.isEmpty() && mEvents.get(mEvents.size() - 1) instanceof EditionDownloadFinishedEvent);

        assertTrue(mEvents.get(0) instanceof EditionParsedEvent);
        assertTrue(mEvents.stream().anyMatch(e -> e instanceof PageDownloadedEvent));
        assertTrue(mEvents.stream().anyMatch(e -> e instanceof WidgetDownloadedEvent));
        assertTrue(FileHelper.isFile(FileHelper.getPathToPage(DatabaseHelper.getEdition(101).getPage(0))));

        mEvents.clear();
        cover.mEditionRequestUrl = ServerUrlHolder.getBaseServerUrl() + "api/editions/999/download";
        DownloadManager.getInstance().startEditionDownloadAsyncIfNetwork(cover);
        Host.await(() -> mEvents.stream().anyMatch(e -> e instanceof EditionRequestFailedEvent));
    }

    @Test
    public void regainedConnectionRequestsTheActiveEditionAgain() throws Exception {
        updateProfile();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // a device with Wi-Fi, not connected to it
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        DownloadManager.getInstance().setPersistingEnabled(true);
        DownloadManager.getInstance().startEditionDownloadAsyncIfNetwork(DatabaseHelper.getCover(101));
        assertTrue(mEvents.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await(() -> mEvents.stream().anyMatch(e -> e instanceof EditionParsedEvent));
    }

    @Test
    public void loginWithWrongPasswordFails() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        ServerHelper.sendRegisterUserRequest(new User("reader@example.com", "secret").toJsonString(), listener(result));
        Host.await(() -> result.get() != null);
        assertTrue(result.get() instanceof BufferedReader);

        result.set(null);
        ServerHelper.sendLoginUserRequest(new User("reader@example.com", "wrong").toJsonString(), listener(result));
        Host.await(() -> result.get() != null);
        assertTrue(result.get() instanceof StatusCodeException);
        assertTrue(((StatusCodeException) result.get()).getMessage().startsWith("401"));
    }

    @Test
    public void pageFileBeyondPreviewNeedsAccess() throws Exception {
        String pageFile = ServerUrlHolder.getBaseServerUrl() + "files/editions/101/pages/2.jpg";
        try {
            new FileDownloadRequest(pageFile).sendRequest();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("403"));
        }
        PmxServerStub.grantPurchase(PreferencesHelper.getAuthToken(), 101);
        assertEquals(200, new FileDownloadRequest(pageFile).sendRequest().getStatusLine().getStatusCode());
    }

    @Test
    public void uncaughtExceptionLeavesStacktraceFile() {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        File[] reports = new File(FileHelper.getPathToCrashReports()).listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith(".stacktrace"));
    }

    private String updateProfile() {
        final AtomicReference<String> result = new AtomicReference<String>();
        new ProfileUpdater(recording(result)).requestUpdate();
        Host.await(() -> result.get() != null);
        return result.get();
    }

    private static <T> UpdateListener<T> recording(final AtomicReference<String> result) {
        return new UpdateListener<T>() {
            @Override public void onJsonParsed(T parsedObject) { }
            @Override public void onDatabaseUpdated(T parsedObject) { result.set("updated"); }
            @Override public void onDatabaseUpdateFailed() { result.set("persisting failed"); }
            @Override public void onResponseFailed(String errorMessage) { result.set("failed " + errorMessage); }
            @Override public void onNothingDidChange() { result.set("unchanged"); }
        };
    }

    private static RequestListener<BufferedReader> listener(final AtomicReference<Object> result) {
        return new RequestListener<BufferedReader>() {
            @Override public void onResponse(BufferedReader response, int statusCode) { result.set(response); }
            @Override public void onResponseFailed(Exception exception) { result.set(exception); }
        };
    }
}
