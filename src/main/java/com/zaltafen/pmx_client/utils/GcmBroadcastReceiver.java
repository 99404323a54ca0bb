/*
 * Forwards each incoming GCM intent to GCMIntentService as a wakeful service start, so the device
 * stays awake until that service releases the wake lock.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zaltafen.pmx_client.GCMIntentService;

/**
 * Receives GCM messages and hands them to GCMIntentService, holding a wake lock until it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The received intent itself is retargeted, so the service gets the message extras
        // unchanged.
        intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
        startWakefulService(context, intent);
        // Reports success back to the broadcast sender.
        setResultCode(Activity.RESULT_OK);
    }
}
