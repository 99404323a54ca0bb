/*
 * Collects the device id, model, OS release and app version when constructed, and turns them into
 * a request body; AccountHelper posts that body to create or update the account.
 */
package com.zaltafen.pmx_client.models.user;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Describes this device to the server, e.g. when the user logs out of it.
 */
public class DeviceInformation {

    @SerializedName("device_id")
    public String mDeviceId;

    @SerializedName("model")
    public String mModel;

    @SerializedName("os_version")
    public String mOsVersion;

    @SerializedName("app_version")
    public String mAppVersion;

    /**
     * Reads everything from the running device and app.
     */
    public DeviceInformation() {
        // Reads the application's ContentResolver through PMXApplication.getInstance(), so the
        // constructor only works once the application object exists.
        mDeviceId = Settings.Secure.getString(PMXApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mModel = Build.MODEL;
        mOsVersion = Build.VERSION.RELEASE;
        mAppVersion = Utils.tryGetAppVersionName();
    }

    /**
     * Gives {"device":{"device_id":...,"model":...,"os_version":...,"app_version":...}}.
     */
    public String toJsonString() {
        // Gson writes the four public fields under their SerializedName keys; the outer "device"
        // object is added by string concatenation around that output.
        return "{\"device\":" + new Gson().toJson(this) + "}";
    }
}
