/*
 * Names a quickly created feature with the localized auto-name string, a space, and then the date
 * as day.month.year with time to the second.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.ADE
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object FastFeatureTitle : (Date) -> String {

    override fun invoke(it: Date): String {
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(it)
        return ADE.getResources().getString(R.string.fast_feature_auto_name) + " " + time
    }
}
