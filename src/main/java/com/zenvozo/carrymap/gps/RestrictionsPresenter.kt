/*
 * Works through the checks needed before location can be used: Play services availability,
 * location permission and location settings. Each present method starts a system dialog, a
 * permission request or a settings screen tagged with a request code from the companion. Results
 * passed to onActivityResult and onRequestPermissionsResult are matched against those codes and
 * reported to the weakly held delegate, which decides the next step.
 */
package com.zenvozo.carrymap.gps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import java.lang.ref.WeakReference

class RestrictionsPresenter : IRestrictionsResultHandler {
    private val GPSSharedPrefKey = "gps_pref_key"
    private val GoSettingsNoMoreKey = "gps_go_settings_no_more_pref_key"

    /**
     * Held weakly, so once the delegate is collected every callback silently does nothing.
     */
    var delegate: WeakReference<IDelegate>? = null
    /**
     * Kept so that a second pre-Android 9 request is ignored while the first dialog is still
     * showing.
     */
    private var dialog: MaterialDialog? = null

    fun presentGoogleServicesAvailability(activity: Activity?) {
        if (activity == null) return

        val gaa = GoogleApiAvailability.getInstance()
        val code = gaa.isGooglePlayServicesAvailable(activity)
        // Only these three codes raise the system error dialog, and any other code, success
        // included, shows nothing; getErrorDialog may return null, hence the safe call.
        if (listOf(
                ConnectionResult.SERVICE_MISSING,
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                ConnectionResult.SERVICE_DISABLED
            ).contains(code)
        ) {
            gaa.getErrorDialog(activity, code, GOOGLE_SERVICES_AVAILABLE_REQUEST_CODE)?.show()
        }
    }

    fun presentPermissionsRequest(activity: Activity?) {
        if (activity == null) return

        // Fine location is always requested, and background location is added only when the app's
        // manifest declares it.
        val needsBackground = getNeedsBackgroundPermission(activity)
        val strings = getPermissionsArrayForRequest(needsBackground)
        ActivityCompat.requestPermissions(activity, strings, PERMISSION_REQUEST_CODE_PAN_LOCATION)
    }

    fun presentSettingsRequest(ex: Exception, activity: Activity?) {
        //Launch settings resolution if user allows it
        if (ex is ResolvableApiException && activity != null) {
            try {
                // From API 28 the Play services resolution dialog is used, and older versions get
                // the app's own dialog that opens the system location settings; any exception
                // thrown while starting either is swallowed.
                if (Build.VERSION.SDK_INT >= 28) {
                    ex.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS)
                } else {
                    presentLessAndroid9SettingsRequest(activity)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    private fun presentLessAndroid9SettingsRequest(activity: Activity) {
        val prefs = activity.getSharedPreferences(GPSSharedPrefKey, Context.MODE_PRIVATE)
        // Once the user has ticked the never-again box, the request returns here and no delegate
        // callback follows.
        val goSettings = prefs.getBoolean(GoSettingsNoMoreKey, false)
        if (goSettings) return

        if (dialog != null && dialog!!.isShowing) return

        // The checkbox saves its state on every toggle, whichever button is pressed afterwards,
        // and touching outside does not dismiss the dialog.
        dialog = MaterialDialog.Builder(activity)
            .content(R.string.gps_go_settings_title)
            .negativeText(R.string.gps_go_settings_cancel)
            .canceledOnTouchOutside(false)
            .positiveText(R.string.gps_go_settings_ok)
            .onPositive { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // GO_SETTINGS makes the returning result call onLocationSettingsChanged through
                // onActivityResult, while the negative button reports the same callback at once.
                activity.startActivityForResult(intent, GO_SETTINGS)
            }
            .onNegative { _, _ ->
                delegate?.get()?.onLocationSettingsChanged()
            }
            .checkBoxPromptRes(R.string.gps_go_settings_no_more, false) { _, isChecked ->
                prefs
                    .edit()
                    .putBoolean(GoSettingsNoMoreKey, isChecked)
                    .apply()
            }
            .show()
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int) {
        // Reported whatever the resultCode is, because resultCode is never read in this method.
        if (requestCode == GOOGLE_SERVICES_AVAILABLE_REQUEST_CODE) {
            delegate?.get()?.onGoogleServicesAvailableResult(activity)
        }

        // Both settings routes end in the same callback regardless of resultCode, so the delegate
        // learns only that the step finished, not how it ended.
        if (!listOf(
                REQUEST_CHECK_SETTINGS,
                GO_SETTINGS
            ).contains(requestCode)
        ) return

        delegate?.get()?.onLocationSettingsChanged()
    }

    override fun onRequestPermissionsResult(
        activity: Activity?,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode != PERMISSION_REQUEST_CODE_PAN_LOCATION) return

        // Only the first entry is checked, which is fine location for requests made by
        // presentPermissionsRequest; an empty result, as when the request is interrupted, counts
        // as denied.
        val granted = grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED

        delegate?.get()?.onPermissionsResult(granted, activity)
    }

    // Delegate provides callbacks for when permissions result was handled or when the
    // last step in checking settings was handled (so you can proceed to getting the GPS)
    interface IDelegate {
        fun onPermissionsResult(success: Boolean, activity: Activity?)
        fun onGoogleServicesAvailableResult(activity: Activity?)
        fun onLocationSettingsChanged()
    }

    companion object {
        /**
         * Request codes that tie each result back to its request; the two result handlers compare
         * against them.
         */
        const val PERMISSION_REQUEST_CODE_PAN_LOCATION = 233
        const val REQUEST_CHECK_SETTINGS = 1
        const val GO_SETTINGS = 2
        const val GOOGLE_SERVICES_AVAILABLE_REQUEST_CODE = 234

        fun getNeedsBackgroundPermission(context: Context): Boolean {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            // A null requestedPermissions, as when the manifest declares none, yields false.
            return info.requestedPermissions?.contains("android.permission.ACCESS_BACKGROUND_LOCATION") == true
        }

        fun getPermissionsArrayForRequest(needsBackground: Boolean): Array<String> {
            return if (needsBackground) arrayOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION"
            ) else arrayOf("android.permission.ACCESS_FINE_LOCATION")
        }
    }

}
