/*
 * Result of a cached key lookup: either failure reasons, or a device id, password and key bytes.
 */
package com.zenvozo.carrymap.sdk.cmf

sealed class ProtectionKey {
    class FAILED(val reasons: Set<AccessException.Reason>) : ProtectionKey()
    class SUCCESS(var deviceId: String?, var password: String?, var key: ByteArray?) :
        ProtectionKey()
}
