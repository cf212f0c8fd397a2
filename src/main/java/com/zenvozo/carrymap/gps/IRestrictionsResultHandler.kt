package com.zenvozo.carrymap.gps

import android.app.Activity

/** Receives the activity results and permission answers of the requests a location provider made. */
interface IRestrictionsResultHandler {
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int)
    fun onRequestPermissionsResult(
        activity: Activity?,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )
}
