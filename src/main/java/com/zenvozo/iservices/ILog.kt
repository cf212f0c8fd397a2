package com.zenvozo.iservices

import android.os.Bundle

/**
 * The app's analytics log: named events, optionally with parameters.
 */
interface ILog {
    fun logEvent(event: String)
    fun logEvent(event: String, bundle: Bundle)
}
