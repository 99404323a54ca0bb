package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in of Google Cloud Messaging: register hands back a registration id made from the sender
 * ids and a random UUID; the message type of an intent is its "message_type" extra.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging mInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GoogleCloudMessaging();
        }
        return mInstance;
    }

    public String register(String... senderIds) throws IOException {
        return TextUtils.join("-", senderIds) + ":" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        // The intent's action is not checked here; Google Cloud Messaging answers null for an
        // intent that is not a RECEIVE broadcast.
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
