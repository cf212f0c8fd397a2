/*
 * Maps commands to message paths of the form /wear/command/<subPath>/ and maps received paths back
 * to commands. A command to run once the map opens is nested under the OPEN_MAP path by
 * getOpenMapPath and read back by getByOpenMapSubpath.
 */
package com.zenvozo.cm_wear_shared

enum class WearCommand(val subPath: String) {
    FAST_FEATURE("fastFeature"),
    START_TRACK("trackLine"),
    START_TRACK_POLYGON("trackPolygon"),
    STOP_TRACK("stopTrack"),
    STOP_TARGET("stopTarget"),
    TARGET_MODE_CHANGE("targetModeChange"),
    SEND_SETTINGS("settings"),
    OPEN_MAP("openMap");

    fun getPath() = "/wear/command/$subPath/"

    companion object {
        private val TAG = WearCommand::class.java.name
        @JvmField val WEAR_COMMAND_ACTION = TAG + "wearable_command_action"
        @JvmField val WEAR_COMMAND_EXTRA_KEY = TAG + ".wear_command_extra_key"
        @JvmField val ACTION_ASK_TRACK_PERMISSION = TAG + ".ask_track_permissions"
        @JvmField val ACTION_ASK_LOCATION_PERMISSION = TAG + ".ask_location_permission"
        @JvmField val ACTION_TURN_ON_GPS = TAG + ".turn_on_gps"
        @JvmField val ACTION_SAVE_PROJECT = TAG + ".action_save_project"
        @JvmField val LEGEND_LAYER_EXTRA_KEY = TAG + ".legend_layer_extra"

        fun getByPath(path: String): WearCommand? {
            val subPath = path.substringAfter("/wear/command/", "")
            // The first entry in declaration order whose subPath starts the remainder wins, so
            // /wear/command/openMap/stopTrack/ yields OPEN_MAP; a path without the prefix yields
            // null.
            return WearCommand.entries.firstOrNull {subPath.startsWith(it.subPath) }
        }

        fun getByOpenMapSubpath(path: String): WearCommand? {
            val subPath = path.substringAfter(OPEN_MAP.getPath(), "")
            // Here the remainder is searched, not prefix-matched: /wear/command/openMap/stopTrack/
            // leaves stopTrack/ and yields STOP_TRACK.
            return WearCommand.entries.firstOrNull {subPath.contains(it.subPath) }
        }

        fun getOpenMapPath(toExecuteOnMap: WearCommand): String {
            return OPEN_MAP.getPath() + toExecuteOnMap.subPath + "/"
        }
    }

}
