/*
 * Gathers one crash's data in fields whose SerializedName annotations fix the json keys. The
 * constructor fills in the package and app version, the field initializers capture OS, device and
 * time when the object is built, and the stack trace is set afterwards.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * The device, app and stack trace of one crash, written as json by DefaultExceptionHandler.
 */
public class CrashReport {

    @SerializedName("package_name")
    private String mPackageName;

    @SerializedName("app_version")
    private String mAppVersion;

    @SerializedName("os_version")
    private String mOsVersion = Build.VERSION.RELEASE;

    @SerializedName("device")
    private String mDevice = Build.MANUFACTURER + " " + Build.MODEL;

    /**
     * Milliseconds since the epoch at the moment the report object is constructed.
     */
    @SerializedName("time")
    private long mTime = System.currentTimeMillis();

    @SerializedName("stacktrace")
    private String mStacktrace;

    public CrashReport(Context context) {
        mPackageName = context.getPackageName();
        mAppVersion = Utils.tryGetAppVersionName();
    }

    public void setStacktrace(String stacktrace) {
        mStacktrace = stacktrace;
    }
}
