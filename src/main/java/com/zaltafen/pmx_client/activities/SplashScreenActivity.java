/*
 * Splash screen that runs startup work while showing an image for at least two seconds, then opens
 * MainActivity. A two-count latch gates the launch: the account request, whether it succeeds or
 * fails, and the background version migration each count it down once. A Timer task fires after
 * the remaining splash time, waits up to ten seconds on the latch, then moves to the UI thread to
 * launch. onResume refreshes the Play services check and the GcmHelper the launch uses.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GcmHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.VersionMigrator;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SplashScreenActivity extends BaseActivity implements AccountCreationListener {
	private static final long TIMEOUT_SPLASH_SCREEN = 2000L;
	/**
	 * One count for the account callback and one for the migration finishing.
	 */
	private static final int COUNT_DOWN_AMOUNT = 2;
	private static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();
	private ImageView mSplashScreenImage;
	private GcmHelper mGcmHelper;
	private boolean mIsPlayServiceValid;
	private CountDownLatch mCountDownLatch;
    private long mStartTime;
	private Timer mTimer;
	private boolean mIsSplashTimeOver;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		ETagCache.removeAllETags();

		mSplashScreenImage = (ImageView)findViewById(R.id.splash_image_view);
		mCountDownLatch = new CountDownLatch(COUNT_DOWN_AMOUNT);

		// Adds one per splash start, so a stored session id of 4 becomes 5.
		increaseSessionId();
        initStartTime();

		// This activity is the listener, so either account callback counts the latch down.
		AccountHelper.handleCreateAccountRequest(this, this);
		migrateInBackground();
		dismissSplashScreenWithDelay();
	}

	private void increaseSessionId() {
		PreferencesHelper.setSessionId(PreferencesHelper.getSessionId() + 1);
	}

	private void initStartTime() {
		mStartTime = System.currentTimeMillis();
	}

	private void launchMainActivity() {
		// If Play services are invalid and this is not an Amazon build, the splash stays until a
		// resume finds them valid.
		mIsSplashTimeOver = true;
		if (mIsPlayServiceValid || Branding.isAmazonAppStore()) {
			setApiUrls();
			// Uses the GcmHelper assigned by the latest onResume.
			mGcmHelper.registerGcm();
		} else
			return;

		Intent mainIntent = new Intent(this, MainActivity.class);
		// Opens MainActivity in a cleared task, and finish removes the splash so Back does not
		// return to it.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		finish();
	}

	private void setApiUrls() {
		try {
			ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}
	}

	private void migrateInBackground() {
		VersionMigrator.migrateInBackground(new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                mCountDownLatch.countDown();
            }
        });
	}

	private void dismissSplashScreenWithDelay() {
		long currentTime = System.currentTimeMillis();
        // With a start time of 1000 and a current time of 1150, timeLeft = 2000 - 150 = 1850 ms.
        // The clamp keeps the delay at zero or more, since Timer.schedule rejects a negative
        // delay.
        long timeLeft = TIMEOUT_SPLASH_SCREEN - (currentTime - mStartTime);
        timeLeft = Math.max(timeLeft, 0);
		mTimer = new Timer();
		mTimer.schedule(createTimedActivityLauncherTask(), timeLeft);
	}

	private TimerTask createTimedActivityLauncherTask() {
		return new TimerTask() {

			@Override
			public void run() {
				// This blocks on the Timer's background thread, not the UI. After ten seconds it
				// proceeds even if counts remain, because the await result is not checked.
				waitForCountDowns();
				// The launch may toast, which needs the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						launchMainActivity();
					}
				});
			}
		};
	}

	private void waitForCountDowns() {
		try {
			mCountDownLatch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// After an interruption only a log entry is written; the launch still goes ahead.
			Log.e(LOG_TAG, ":: waitForCountDowns ::", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGcmHelper = GcmHelper.getInstance(this);
		// This is re-checked on each resume, and the timer task reads the latest value. Once the
		// timer has fired, the launch is tried again here.
		mIsPlayServiceValid = mGcmHelper.checkPlayServices();
		if (mIsSplashTimeOver) {
			launchMainActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer drops a launch task that has not fired yet when the activity is
		// destroyed early.
		mTimer.cancel();
		// Releases the splash image so its bitmap is not held past the activity.
		mSplashScreenImage.setImageDrawable(null);
		mSplashScreenImage.destroyDrawingCache();
	}

	@Override
	public void onAccountCreatedOrUpdated() {
		mCountDownLatch.countDown();
	}

	@Override
	public void onAccountCreationFailed() {
		// Failure also counts down, so a failed account request does not hold the launch for the
		// full ten-second wait.
		mCountDownLatch.countDown();
	}
}
