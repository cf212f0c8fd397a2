/*
 * Always returns a SUCCESS protection key for a CMItem, built from the SecurityManager device ID
 * label and a password for the item's source uid and modify time, which is 0 when the modify time
 * is null.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.item

import com.zenvozo.carrymap.controls.core.security.SecurityManager
import com.zenvozo.carrymap.sdk.cmf.ProtectionKey
import com.zenvozo.carrymap.sdk.cmf.ProtectionStorage

import java.io.File

class CMFProtectionStorage(val cmItem: CMItem) : ProtectionStorage() {

    override fun getCachedKey(file: File): ProtectionKey? {
        val securityManager = SecurityManager()
        return ProtectionKey.SUCCESS(
            securityManager.deviceID.label,
            securityManager.getPassword(cmItem.source.uid, cmItem.modifyTime ?: 0L).toString(),
            null
        )
    }
}
