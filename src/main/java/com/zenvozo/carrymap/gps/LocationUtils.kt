@file:JvmName("LocationUtilsKt")

package com.zenvozo.carrymap.gps

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.altitude.AltitudeConverter
import android.os.Build
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.gps.provider.SystemLocationProvider
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread

object LocationUtils {

    private const val PREFS = "gps_pref_key"
    private const val KEY_BACKGROUND_ALERT_SHOWN = "gps_background_alert_shown_pref_key"

    /** The explanation shown before background location is asked for; the app sets its text at start. */
    object BACKGROUND_ALERT {
        class Input(val message: String)

        private var input: Input? = null

        fun setInput(input: Input) {
            this.input = input
        }

        internal val message: String?
            get() = input?.message
    }

    /**
     * Explains why location is needed all the time, once (or every time when [force]), while the
     * manifest asks for background location and it is not granted. [completion] gets true when
     * background location may be requested now, false when the user declined or it is not needed.
     */
    @JvmStatic
    fun tryPresentBackgroundLocationWarning(context: Context?, force: Boolean, completion: ((Boolean) -> Unit)?) {
        val activity = context as? Activity
        val message = BACKGROUND_ALERT.message
        if (activity == null || message == null) {
            completion?.invoke(true)
            return
        }
        if (!RestrictionsPresenter.getNeedsBackgroundPermission(activity) ||
            SystemLocationProvider.isBackgroundPermissible(activity)
        ) {
            completion?.invoke(false)
            return
        }
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!force && prefs.getBoolean(KEY_BACKGROUND_ALERT_SHOWN, false)) {
            completion?.invoke(true)
            return
        }
        prefs.edit().putBoolean(KEY_BACKGROUND_ALERT_SHOWN, true).apply()
        MaterialDialog.Builder(activity)
            .content(message)
            .positiveText(R.string.dlg_btn_ok)
            .negativeText(R.string.dlg_btn_cancel)
            .cancelable(false)
            .onPositive { _, _ -> completion?.invoke(true) }
            .onNegative { _, _ -> completion?.invoke(false) }
            .show()
    }
}

/**
 * Replaces the ellipsoid altitude of the fix by its height above mean sea level where the platform
 * can convert it (API 34+), then calls [completion] on the main thread. Fixes without altitude, or
 * already converted, complete at once.
 */
fun Location.setupMslAltitude(context: Context, completion: () -> Unit) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !hasAltitude() || hasMslAltitude()) {
        completion()
        return
    }
    val appContext = context.applicationContext
    SerialBackgroundThread.getInstance().post {
        try {
            AltitudeConverter().addMslAltitudeToLocation(appContext, this)
            altitude = mslAltitudeMeters
        } catch (e: Exception) {
            // no conversion: the ellipsoid altitude stays
        }
        MainThread.getInstance().post(completion)
    }
}
