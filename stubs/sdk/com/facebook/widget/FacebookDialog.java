package com.facebook.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in of the Facebook SDK's share dialog. Building it throws FacebookException when the
 * Facebook app is not installed; presenting it starts an ACTION_SEND intent to that app (for a
 * result) whose text holds the caption, description and link. The picture is not sent.
 */
public class FacebookDialog {
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final int REQUEST_CODE = 0xface;

    /**
     * Receives the result of a presented dialog through UiLifecycleHelper.onActivityResult.
     */
    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    /**
     * A presented dialog waiting for its activity result.
     */
    public static class PendingCall {
        private final String mCallId = UUID.randomUUID().toString();
        private final int mRequestCode;

        PendingCall(int requestCode) {
            mRequestCode = requestCode;
        }

        public String getCallId() {
            return mCallId;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity mActivity;
        private String mName;
        private String mCaption;
        private String mDescription;
        private String mLink;

        public ShareDialogBuilder(Activity activity) {
            mActivity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            mName = name;
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            mCaption = caption;
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            mLink = link;
            return this;
        }

        public ShareDialogBuilder setPicture(String pictureUrl) {
            return this;
        }

        public FacebookDialog build() {
            try {
                mActivity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new FacebookException("The Facebook app is not installed");
            }
            List<String> parts = new ArrayList<>();
            for (String part : new String[] { mCaption, mDescription, mLink }) {
                if (!TextUtils.isEmpty(part)) {
                    parts.add(part);
                }
            }
            // Unlike the Facebook SDK, which hands the fields to the Facebook app one by one
            // through its own share protocol, this sends one plain-text ACTION_SEND with the name
            // as subject.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .setPackage(FACEBOOK_PACKAGE)
                    .putExtra(Intent.EXTRA_SUBJECT, mName)
                    .putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", parts));
            return new FacebookDialog(mActivity, intent);
        }
    }

    private final Activity mActivity;
    private final Intent mIntent;

    private FacebookDialog(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    public PendingCall present() {
        PendingCall pendingCall = new PendingCall(REQUEST_CODE);
        try {
            mActivity.startActivityForResult(mIntent, pendingCall.getRequestCode());
        } catch (ActivityNotFoundException e) {
            throw new FacebookException("The Facebook app cannot share");
        }
        return pendingCall;
    }
}
