/*
 * Outcome of a decrypt attempt: either opened, or denied with its reasons. Both outcomes keep the
 * protection options.
 */
package com.zenvozo.carrymap.sdk.cmf

import com.zenvozo.carrymap.sdk.geodatabase.row.metadata.ProtectionOptions

sealed class DecryptResult(val protection: ProtectionOptions) {
    class DENIED(val reasons: Set<AccessException.Reason>, protection: ProtectionOptions) :
        DecryptResult(protection) {
        /**
         * Gives the reason with the smallest order. The !! throws if the reasons set is empty.
         */
        val mainReason get() = reasons.minByOrNull { it.order }!!
    }

    class OPENED(protection: ProtectionOptions) : DecryptResult(protection)
}
