/*
 * Handles incoming Google Cloud Messaging intents delivered through a wakeful broadcast receiver
 * and turns them into status-bar notifications that open MainActivity. onHandleIntent picks the
 * text by message type and hands it to sendNotification. sendNotification builds the notification
 * through createNotification and getNotificationIntent, marks it to auto-cancel, and posts it. All
 * notifications share one id, so only the latest stays visible. The receiver's wake lock is
 * released after each intent is handled.
 */
package com.zaltafen.pmx_client;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GcmBroadcastReceiver;

public class GCMIntentService extends IntentService
{
    private static final String LOG_TAG = GCMIntentService.class.getSimpleName();
    private static final String INTENT_KEY_MESSAGE = "message";

    public GCMIntentService()
    {
        // IntentService uses this constructor argument as the name of its worker thread; here it
        // is taken from the branded sender-id string.
        super(Branding.getString("gcm_sender_id"));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras, or with an unrecognised message type, posts nothing but still
        // reaches the wake-lock release below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The text comes from the "message" extra and is null when the sender omitted that
                // key.
                sendNotification(extras.getString(INTENT_KEY_MESSAGE));
                Log.i(LOG_TAG, "Received: " + extras.toString());
            }
        }

        // Releases the wake lock the receiver took when it started this service; it runs after
        // whichever branch above was taken.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = createNotification(message);
        enableHidingAfterSelection(notification);

        // Because the id is fixed at 1, each new notification replaces the one still showing
        // rather than stacking.
        notificationManager.notify(1, notification);
    }

    private Notification createNotification(String message) {
        Context context = getBaseContext();
        Intent intent = getNotificationIntent(message);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so a tap
        // carries the newest message extra rather than a stale one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentIntent(pendingIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        return builder.build();
    }

    public Intent getNotificationIntent(String message) {
        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        notificationIntent.putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, message);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top is reused and receives the
        // intent through onNewIntent instead of a second instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notificationIntent;
    }

    private void enableHidingAfterSelection(Notification notification) {
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }
}
