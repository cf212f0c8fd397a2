/*
 * Turns a map catalog and an optional cached key into a DecryptResult. Reasons from a failed key
 * are merged with those from password and device-id authorization, and, for key-protected
 * catalogs, with the key-byte check. Any collected reason means denial.
 */
package com.zenvozo.carrymap.sdk.cmf

import com.zenvozo.carrymap.sdk.geodatabase.row.metadata.ProtectionOptions

import java.io.File
import java.io.Serializable
import java.util.GregorianCalendar

abstract class ProtectionStorage : Serializable {

    /**
     * Subclasses supply the cached key for a file; null means no key is known.
     */
    abstract fun getCachedKey(file: File): ProtectionKey?

    fun decrypt(mapCatalog: MapCatalog, key: ProtectionKey?): DecryptResult {
        val options = ProtectionOptions(
            mapCatalog.protectionFlags,
            mapCatalog.fromDate as GregorianCalendar?,
            mapCatalog.toDate as GregorianCalendar?
        )
        val reasons = mutableSetOf<AccessException.Reason>()
        // Reasons found while obtaining the key stay in the result even if authorization later
        // succeeds.
        reasons.addAll((key as? ProtectionKey.FAILED)?.reasons ?: emptySet())
        val successKey = key as? ProtectionKey.SUCCESS
        val deviceId = successKey?.deviceId
        val password = successKey?.password
        val keyByteArray = successKey?.key
        // A null or failed key passes null credentials, so authorize decides whether credentials
        // are needed.
        val authorizeValue = mapCatalog.authorize(password, deviceId)
        // An authorize code that matches no known result becomes NotAllowedByKey, which the when
        // below ignores.
        var authorizationResult =
            CMFile.AuthorizationResult.entries.firstOrNull {
                it.value == authorizeValue
            }
                ?: CMFile.AuthorizationResult.NotAllowedByKey

        when (authorizationResult) {
            CMFile.AuthorizationResult.Ok -> {
                // Returns early, so the key-byte check below is skipped once password and device
                // id pass.
                return if (reasons.isEmpty()) {
                    DecryptResult.OPENED(options)
                } else {
                    DecryptResult.DENIED(reasons, options)
                }
            }
            CMFile.AuthorizationResult.PasswordRequired -> reasons.add(AccessException.Reason.INVALID_PASSWORD)
            CMFile.AuthorizationResult.InvalidPassword -> reasons.add(AccessException.Reason.INVALID_PASSWORD)
            CMFile.AuthorizationResult.DeviceIdRequired -> reasons.add(AccessException.Reason.INVALID_DEVICE_ID)
            CMFile.AuthorizationResult.DeviceIdNotAllowed -> reasons.add(AccessException.Reason.INVALID_DEVICE_ID)
            CMFile.AuthorizationResult.NotAllowedByExpireDate -> reasons.add(AccessException.Reason.EXPIRED_DATE)
            CMFile.AuthorizationResult.NotAllowedByStartDate -> reasons.add(AccessException.Reason.START_DATE)
            else -> {}
        }

        // Missing key bytes count as an invalid key whenever the catalog requires a key.
        if (options.isProtectedByKey) {
            if (keyByteArray == null ||
                mapCatalog.authorizeByKey(keyByteArray) == CMFile.AuthorizationResult.NotAllowedByKey.value
            ) {
                reasons.add(AccessException.Reason.INVALID_KEY)
            }
        }

        return if (reasons.isEmpty()) {
            DecryptResult.OPENED(options)
        } else DecryptResult.DENIED(reasons, options)
    }
}
