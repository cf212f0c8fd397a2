/*
 * Predicate object that accepts a location result only when its fix type is not LAST_KNOWN.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.gps.FixType
import com.zenvozo.carrymap.gps.ILocationResult

internal object LastKnownFixFilter: (ILocationResult) -> Boolean {
    override fun invoke(result: ILocationResult): Boolean {
        return result.fixType != FixType.LAST_KNOWN
    }
}
