package com.zenvozo.carrymap.gps

import android.content.Context
import android.widget.Toast

open class ErrorPresenter(
    var context: Context?
) {
    /**
     * Attempt to present an error. This is usually a message
     *
     * @return true when the result is a failure, otherwise false
     */
    fun tryPresentError(result: ILocationResult): Boolean {
        // Any failure returns true, even without a context or a toast.
        if (result is FailedResult) {
            if (context == null) return true
            // Only timeouts produce a message; other failure reasons are reported silently.
            if (result.reason == FailedResult.Reason.Timeout) {
                Toast.makeText(context, R.string.gps_error_timeout, Toast.LENGTH_LONG).show()
            }

            return true
        }

        return false
    }
}
