/*
 * Decides whether a command from the watch may run. It returns null when it may, or a
 * WearMessage.Error with localized reasons when it may not. The foreground-service, notification
 * and provider flags are read once, at construction, so a checker reflects the device state at the
 * moment it was created. Location permission is re-read on every check. checkPermissions
 * dispatches by command: some commands need nothing, track commands need every flag plus location,
 * and fast features need only location. getLocationMessageRID chooses the location message.
 */
package com.zenvozo.cm_wear_service

import android.content.Context
import android.location.LocationManager
import com.zenvozo.carrymap.gps.provider.SystemLocationProvider
import com.zenvozo.carrymap.sdk.isForegroundServiceEnabled
import com.zenvozo.carrymap.sdk.isLocationEnabled
import com.zenvozo.carrymap.sdk.isNotificationsEnabled
import com.zenvozo.cm_wear_shared.WearCommand
import com.zenvozo.cm_wear_shared.WearMessage

/**
 * Проверяет разрешения, нужные для выполнения команд с часов.
 */
class PermissionChecker(val context: Context) {

    /** Включен ли сервис переднего плана? */
    val isForegroundServiceEnabled: Boolean = context.isForegroundServiceEnabled()
    val isNotificationsEnabled: Boolean = context.isNotificationsEnabled()
    /**
     * True when at least one location provider is enabled, not only the GPS provider.
     */
    val gpsEnabled = (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .getProviders(true).isNotEmpty()

    /** Проверка разрешений, нужных для работы с часами с учетом полученной команды */
    fun checkPermissions(command: WearCommand, isBackground: Boolean): WearMessage? =
        when (command) {
            // для этих команд нет ограничений
            WearCommand.STOP_TARGET,
            WearCommand.STOP_TRACK,
            WearCommand.OPEN_MAP,
            WearCommand.TARGET_MODE_CHANGE,
            WearCommand.SEND_SETTINGS -> null
            // разрешения для сбора трека
            WearCommand.START_TRACK, WearCommand.START_TRACK_POLYGON -> checkTrackPermissions(
                isBackground
            )
            // разрешения для добавления точки с часов
            WearCommand.FAST_FEATURE -> checkFastFeaturePermissions(isBackground)
        }

    /** Проверка разрешений для сбора трека */
    private fun checkTrackPermissions(isBackground: Boolean): WearMessage? {
        // For background work this also requires background location permission.
        val fgServiceValid = isLocationPermissionEnabled(isBackground)
        if (isForegroundServiceEnabled && isNotificationsEnabled && fgServiceValid && gpsEnabled) {
            return null
        } else {
            // Disabled checks contribute messages and passing ones contribute empty strings, which
            // joinNonEmpty drops. For example, if only notifications are off, the result is the
            // notification message alone, with no stray newlines.
            joinNonEmpty(
                "\n",
                if (!isForegroundServiceEnabled) context.getString(R.string.wear_msg_permission_foreground_service) else "",
                if (!isNotificationsEnabled) context.getString(R.string.wear_msg_permission_notification) else "",
                getLocationMessageRID(isBackground)?.let { context.getString(it) } ?: ""
            ).let {
                // This branch is reached only when some check failed, and every failing check adds
                // its own message.
                return WearMessage.Error(it)
            }
        }
    }

    /** Разрешение на геолокацию с учетом фоновости */
    fun isLocationPermissionEnabled(isBackground: Boolean): Boolean {
        val locationEnabled = context.isLocationEnabled()
        return if (isBackground) {
            // Background use needs location to be enabled and background access to be permitted.
            locationEnabled && SystemLocationProvider.isBackgroundPermissible(context)
        } else {
            locationEnabled
        }
    }

    /** Вернем ошибку, если не хватает разрешения на доступ к геолокации */
    private fun checkFastFeaturePermissions(isBackground: Boolean): WearMessage? =
        getLocationMessageRID(isBackground)?.let { WearMessage.Error(context.getString(it)) }

    /**
     * Disabled providers take priority. With no enabled provider, the general location message is
     * returned even for background requests. With a provider enabled but background access
     * missing, the background message is chosen. With foreground permission missing, the general
     * message is returned.
     */
    private fun getLocationMessageRID(isBackground: Boolean): Int? =
        if (isLocationPermissionEnabled(isBackground) && gpsEnabled) null
        else if (!gpsEnabled) R.string.wear_msg_permission_location
        else if (isBackground) R.string.wear_msg_permission_location_background
        else R.string.wear_msg_permission_location
}
