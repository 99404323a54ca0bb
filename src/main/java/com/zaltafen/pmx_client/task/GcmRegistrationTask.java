/*
 * Registers the device with Google Cloud Messaging under the sender id read from Branding and
 * passes the registration id to the task listener. doInBackground makes the blocking register call
 * and records an IOException in mException. onPostExecute then reports success or failure based on
 * that field, not on the returned value.
 */
package com.zaltafen.pmx_client.task;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.utils.Branding;

import java.io.IOException;

public class GcmRegistrationTask extends BaseTask<Void, Void, String>
{
	private Context mContext;
	private Exception mException;
	private String mGcmRegistrationId;

	private final static String LOG_TAG = GcmRegistrationTask.class.getSimpleName();


	public GcmRegistrationTask(Context context, BaseTask.TaskListener<String> taskListener)
	{
		super(taskListener);
		mContext = context;
	}


	@Override
	protected String doInBackground(Void... params)
	{
		GoogleCloudMessaging gcm;
		try
		{
			gcm = GoogleCloudMessaging.getInstance(mContext);
			mGcmRegistrationId = gcm.register(
					Branding.getString("gcm_sender_id"));
		} catch (IOException exception)
		{
			Log.e(LOG_TAG, exception.getMessage(), exception);
			// Only IOException is recorded; any other exception from getInstance or register is
			// not caught here.
			mException = exception;
		}
		// Null when registration failed, because the id is never assigned in that case.
		return mGcmRegistrationId;
	}


	@Override
	protected void onPostExecute(String result)
	{
		// Branches on the stored exception, so a successful call that yields a null id still
		// reaches onTaskFinished.
		if (mException == null)
		{
			mListener.onTaskFinished(result);
		} else
		{
			mListener.onTaskFailed(mException);
		}
	}
}
