/*
 * Captures a snapshot of the device for client requests. It records the OS name and release,
 * model, device id, screen density, display size in pixels and default locale, all read once in
 * the Context constructor. The getters return these captured values, so a later rotation or locale
 * change is not reflected.
 */
package com.zenvozo.cm_cloud;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.zenvozo.ade.core.ADE;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = -9182545770119280118L;

    @Expose
    @SerializedName("os")
    private String operationSystem;

    @Expose
    private String osVersion;

    @Expose
    private String deviceModel;

    @Expose
    private String deviceId;

    /**
     * Serialized under the name language. Gson's built-in Locale adapter writes its toString form,
     * e.g. "en_US".
     */
    @Expose
    @SerializedName("language")
    private Locale locale;

    @Expose
    private int dpi;

    @Expose
    private int screenWidth;

    @Expose
    private int screenHeight;

    /**
     * Leaves the strings and locale null and dpi and screen size at zero.
     */
    public DeviceInfo(){

    }

    public DeviceInfo(Context context){
        this.operationSystem = "Android";
        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.MODEL;
        this.deviceId = ADE.getDeviceID();
        setDpi(context);
        setDisplaySize(context);
        locale = Locale.getDefault();
    }

    public String getOperationSystem() {
        return operationSystem;
    }

    public String getOSVersion() {
        return osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDpi() {
        return dpi;
    }

    private void setDpi(Context context){
        // Screen density in dots per inch, e.g. 160 for the mdpi baseline.
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    private void setDisplaySize(Context context){
        // Display.getSize gives the app's usable area in pixels for the orientation at capture
        // time. That area can be smaller than the physical screen.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point outPoint = new Point();
        display.getSize(outPoint);
        screenWidth = outPoint.x;
        screenHeight = outPoint.y;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Only the language code, e.g. "de" for Locale.GERMANY. A null locale gives the empty string.
     */
    public String getLanguage() {
        return locale != null ? locale.getLanguage() : "";
    }


}
