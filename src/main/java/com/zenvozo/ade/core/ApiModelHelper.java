/*
 * Groups thin static wrappers that each pass their arguments straight to one platform or JDK call,
 * so callers reach these calls, several tied to newer API levels, through a single class; none of
 * them keeps state.
 */
package com.zenvozo.ade.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.altitude.AltitudeConverter;
import android.view.WindowInsetsAnimation;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.zenvozo.ade.ui.screen.Activity;
import com.zenvozo.cm_feature_info.FeatureInfoEditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

public final class ApiModelHelper {

    public static Intent registerReceiver(com.zenvozo.carrymap.base.core.Application application, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // Uses the overload that takes receiver flags and returns whatever the platform returns,
        // including a sticky broadcast if one matches the filter.
        return application.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static AltitudeConverter createAltitudeConverter() {
        return new AltitudeConverter();
    }

    public static void setWindowInsetsAnimationCallback(@NonNull FeatureInfoEditText editText, WindowInsetsAnimation.Callback callback) {
        editText.setWindowInsetsAnimationCallback(callback);
    }

    public static WindowInsetsAnimation.Callback asWindowInsetsAnimationCallback(Object obj) {
        // The cast throws ClassCastException for any other object type, while null passes through
        // unchanged.
        return ((WindowInsetsAnimation.Callback) obj);
    }

    @RequiresApi(33)
    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(@NonNull Activity activity) {
        // Callable only on API 33 and later, as the annotation states.
        return activity.getOnBackInvokedDispatcher();
    }

    //region Dummies

    public static void noOpAlt() {

    }

    public static void noOp() {
    }


    //endregion

    public static ZipFile createZipFile(File file, Charset charset) throws IOException {
        // The charset decides how entry names and comments in the archive are decoded.
        return new ZipFile(file, charset);
    }

}
