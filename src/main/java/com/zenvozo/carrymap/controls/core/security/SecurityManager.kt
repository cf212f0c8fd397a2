package com.zenvozo.carrymap.controls.core.security

import android.content.Context
import android.content.SharedPreferences
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.security.model.Password

/**
 * The data protected maps are opened with: this device's id, and the passwords the user typed and
 * saved, one per map uid. A saved password is given back only for the same map file, as long as
 * its modification time is unchanged.
 */
class SecurityManager {

    class DeviceID(val label: String)

    /** This device's id (the app's own, ADE.getDeviceID()), as the user gives it to a map's publisher. */
    val deviceID: DeviceID
        get() = DeviceID(ADE.getDeviceID())

    fun getPassword(uid: String, modifyTime: Long): Password? {
        val stored = prefs.getString(key(uid), null) ?: return null
        val separator = stored.indexOf(':')
        if (separator < 0 || stored.substring(0, separator).toLongOrNull() != modifyTime) return null
        return Password.cmf(stored.substring(separator + 1), modifyTime)
    }

    /** A null password forgets the saved one. */
    fun putPassword(uid: String, password: Password?) {
        val editor = prefs.edit()
        if (password == null) editor.remove(key(uid))
        else editor.putString(key(uid), "${password.modifyTime}:$password")
        editor.apply()
    }

    private fun key(uid: String) = "password_$uid"

    private val prefs: SharedPreferences
        get() = (ADE.getContext() as? com.zenvozo.ade.core.Application)?.encryptedPrefs
            ?: ADE.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "security_manager"
    }
}
