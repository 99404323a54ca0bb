/*
 * Shared test helpers that run under Robolectric. await is the one way the tests wait: it
 * alternates running the main looper's queued tasks with short sleeps, so background threads can
 * finish and their main-thread callbacks, such as AsyncTask's onPostExecute, get to run.
 * createAccount and answerPurchaseScreen both build on it and on Robolectric's record of started
 * activities.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.stub.PmxServerStub;

import java.io.IOException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helpers: waiting on the main looper for background work, the account the app makes at its start, and the
 * Play purchase screen's part.
 */
public class Host {

    /** Starts the stand-in server on the port of the branding's base_url, with a new device's Play account. */
    public static void startServer() throws IOException {
        // Resets the billing stub's state before the server starts, so purchases granted in an
        // earlier test don't carry over.
        IInAppBillingService.reset();
        // The port comes from the app's own base_url resource, so the app's requests reach
        // PmxServerStub without any url being changed.
        PmxServerStub.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
    }

    public static void await(BooleanSupplier condition) {
        // Gives up after 20 seconds. The check happens before each idle, so a condition that is
        // already true returns at once without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks already posted to the main looper, which is where request listeners
            // and UI updates get called.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short pause so the background threads can make progress before the condition
                // is checked again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Plays the Play purchase screen that the activity opened last, and hands its answer back to the activity. */
    public static void answerPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Clearing first makes sure that getNextStartedActivity below returns the activity that
        // send starts, not an older one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        request.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds and sets up the purchase activity from the started intent, which lets it decide
        // its result code and result intent.
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
        // Passes the purchase screen's result back under the request code the activity used, just
        // as the platform would.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(purchase).getResultCode(),
                shadowOf(purchase).getResultIntent());
    }

    public static void createAccount() {
        // Atomic so the listener can set the flag and the lambda passed to await can read it,
        // since a plain local couldn't be changed from inside the callback.
        final AtomicBoolean created = new AtomicBoolean();
        // A bare Activity is enough to act as the context for the account request.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AccountHelper.handleCreateAccountRequest(activity, new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                created.set(true);
            }

            @Override
            public void onAccountCreationFailed() {
                // The listener runs inside await's looper idle, so this error fails the calling
                // test right away instead of waiting for the time-out.
                throw new AssertionError("account creation failed");
            }
        });
        await(created::get);
    }
}
