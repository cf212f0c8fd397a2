/*
 * Gathers the client details sent with catalog requests: the app version code, the session key and
 * a DeviceInfo snapshot. All three are filled once in the Context constructor.
 */
package com.zenvozo.cm_cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClientInfo implements Serializable {

    private static final long serialVersionUID = 6951684643917719448L;

    @SerializedName("appVersion")
    @Expose
    private String version;

    @Expose
    private String sessionId;

    @Expose
    private DeviceInfo deviceInfo;

    /**
     * Leaves every field null.
     */
    public ClientInfo() {
    }

    public ClientInfo(Context context, String key){
        this.sessionId = key;
        this.deviceInfo = new DeviceInfo(context);
        setClientVersion(context);
    }

    private void setClientVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API level 28 and above reads the long version code, and older levels read the int
            // versionCode. If the package lookup fails, the version becomes the text "unknown".
            if (Build.VERSION.SDK_INT >= 28) {
                version = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                version = String.valueOf(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
    }


    public String getSessionId() {
        return sessionId;
    }

    public String getVersion() {
        return version;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public String toString() {
        // A default Gson writes every non-null field here, whether or not it is marked Expose.
        return new Gson().toJson(this);
    }

}
