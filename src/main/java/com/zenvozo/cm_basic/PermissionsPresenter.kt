/*
 * Walks an activity through a chain of runtime permission steps: storage, then fine location, then
 * background location, then Bluetooth. Below API 30 (R), storage and location are asked together
 * in one request after a background-location warning. On R and later, each step either moves
 * straight to the next one when its permission is already granted, or starts a request. The next
 * step then starts in handleResult, which the activity must call with the request code from both
 * its activity results and its permission results. The request codes are the only state linking
 * one step to the next.
 */
package com.zenvozo.cm_basic

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.gps.LocationUtils
import com.zenvozo.carrymap.gps.RestrictionsPresenter

class PermissionsPresenter {

    companion object {

        /**
         * Used for every pre-R request; handleResult returns early below R, so results with this
         * code start no further step.
         */
        const val REQUEST_CODE_29 = 1

        /**
         * Reads the permissions this app declares in its manifest, not what has been granted. It
         * is true only if the list holds MANAGE_EXTERNAL_STORAGE on R and later, or
         * WRITE_EXTERNAL_STORAGE below R; a null list gives false.
         */
        @JvmStatic
        fun needsToWriteExternalStorage(context: Context): Boolean = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS
        ).run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestedPermissions?.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == true
            } else {
                requestedPermissions?.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) == true
            }
        }

        /**
         * Each R+ code is matched in handleResult to pick the next step; the Bluetooth code has no
         * branch there, so its result ends the chain.
         */
        const val REQUEST_CODE_30_WRITE_EXTERNAL_STORAGE = 2296
        const val REQUEST_CODE_30_FOREGROUND_LOCATION = 2297
        const val REQUEST_CODE_30_BACKGROUND_LOCATION = 2298
        const val REQUEST_CODE_31_BLUETOOTH_LOCATION = 2299

        /**
         * Entry point of the chain; handleResult continues it after each request returns.
         */
        @JvmStatic
        fun check(activity: Activity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // The permission request runs only from this callback, and the boolean it receives
                // is ignored here.
                LocationUtils.tryPresentBackgroundLocationWarning(activity, false) {
                    requestPermissions29(activity)
                }
            } else if (!needsToWriteExternalStorage(activity) || Environment.isExternalStorageManager()) {
                // The storage step is skipped when the manifest does not declare it or all-files
                // access is already held.
                requestLocationPermission(activity)
            } else {
                presentAlertWriteExternalStorage(activity) {
                    // The settings screen runs only after the user taps OK in the alert, and its
                    // result comes back through handleResult with code 2296.
                    try {
                        // The package: URI opens the all-files-access screen for this app alone.
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.addCategory("android.intent.category.DEFAULT")
                        intent.data = Uri.parse(
                            String.format(
                                "package:%s",
                                activity.applicationContext.packageName
                            )
                        )
                        activity.startActivityForResult(
                            intent,
                            REQUEST_CODE_30_WRITE_EXTERNAL_STORAGE
                        )
                    } catch (e: Exception) {
                        // Fallback when the per-app screen cannot be started: it opens the general
                        // all-files-access list. It uses the same request code, so handleResult
                        // treats both screens alike.
                        val intent = Intent()
                        intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                        activity.startActivityForResult(
                            intent,
                            REQUEST_CODE_30_WRITE_EXTERNAL_STORAGE
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun handleResult(activity: Activity, requestCode: Int) {
            // Below R every request uses REQUEST_CODE_29, and none of those codes continue the
            // chain.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return
            }
            when (requestCode) {
                REQUEST_CODE_30_WRITE_EXTERNAL_STORAGE -> {
                    // The access state is checked again because the user may leave the settings
                    // screen without granting. When it is still denied, a toast is shown and the
                    // chain stops.
                    if (Environment.isExternalStorageManager()) {
                        requestLocationPermission(activity)
                    } else {
                        Toast.makeText(
                            activity,
                            R.string.msg_manage_external_storage_not_allowed,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Continues whether or not fine location was granted; the next step itself sends a
                // denial straight on to Bluetooth.
                REQUEST_CODE_30_FOREGROUND_LOCATION -> {
                    requestBackgroundLocationPermission(activity)
                }

                // Bluetooth follows whatever the user chose for background location.
                REQUEST_CODE_30_BACKGROUND_LOCATION -> {
                    requestBluetoothPermission(activity)
                }

                else -> {

                }
            }
        }

        /**
         * Example: storage is not granted, no rationale is due, and background is needed, so
         * storage, fine and background location are asked in one dialog. If a rationale is due,
         * only storage is asked. If storage is granted but fine location is not, only location is
         * asked. If both are granted, nothing is requested, even when background location is
         * missing.
         */
        private fun requestPermissions29(activity: Activity) {
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // A rationale is due after an earlier denial; in that case location is left out
                // and only storage is asked again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        if (RestrictionsPresenter.getNeedsBackgroundPermission(activity)) {
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            )
                        } else {
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        },
                        REQUEST_CODE_29
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        REQUEST_CODE_29
                    )
                }
            } else if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    if (RestrictionsPresenter.getNeedsBackgroundPermission(activity)) {
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    } else {
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                    REQUEST_CODE_29
                )
            }
        }

        /**
         * Starts the location part of the R+ chain, skipping the dialog when fine location is
         * already held.
         */
        private fun requestLocationPermission(activity: Activity) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                requestBackgroundLocationPermission(activity)
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_CODE_30_FOREGROUND_LOCATION
                )
            }
        }

        /**
         * Requests background location only when fine location is granted and background is not;
         * every other case moves straight on to Bluetooth.
         */
        private fun requestBackgroundLocationPermission(activity: Activity) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestBluetoothPermission(activity)
            } else if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                requestBluetoothPermission(activity)
            } else {
                val permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                val permissions = arrayOf(permission)
                // After an earlier denial, the warning is shown first; isAlways decides whether to
                // ask again or skip to Bluetooth.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    LocationUtils.tryPresentBackgroundLocationWarning(activity, false) { isAlways ->
                        if (isAlways) {
                            ActivityCompat.requestPermissions(
                                activity,
                                permissions,
                                REQUEST_CODE_30_BACKGROUND_LOCATION
                            )
                        } else {
                            requestBluetoothPermission(activity)
                        }
                    }
                } else {
                    // With no rationale due, background location is asked directly, and
                    // handleResult continues with code 2298.
                    ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        REQUEST_CODE_30_BACKGROUND_LOCATION
                    )
                }
            }
        }

        /**
         * Runs only on API 31 and later. It collects whichever of the three Bluetooth permissions
         * are missing and asks for them in one dialog; this is the last step of the chain.
         */
        private fun requestBluetoothPermission(activity: Activity) {
            if (Build.VERSION.SDK_INT < 31) {
                return
            }
            var index = 0

            val permissions = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )

            val permissionsToRequest = ArrayList<String>()
            // Example: if only BLUETOOTH_SCAN is missing, the request holds just that one
            // permission.
            while (index < permissions.size) {
                val permission = permissions[index]
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    permissionsToRequest.add(permission)
                }
                index++
            }
            if (permissionsToRequest.isEmpty()) {
                // all permissions are already granted
                return
            }
            ActivityCompat.requestPermissions(
                activity,
                permissionsToRequest.toTypedArray(),
                REQUEST_CODE_31_BLUETOOTH_LOCATION
            )
        }


        /**
         * Alert that tapping outside cannot dismiss; completion runs only from the positive
         * button, and a null completion means OK just closes it.
         */
        private fun presentAlertWriteExternalStorage(
            activity: Activity,
            completion: (() -> Unit)?
        ) {
            MaterialDialog.Builder(activity)
                .title(R.string.header_attention)
                .content(R.string.msg_manage_external_storage_alert)
                .canceledOnTouchOutside(false)
                .positiveText(R.string.dlg_btn_ok)
                .onPositive { _, _ ->
                    completion?.invoke()
                }.show()
        }
    }
}
