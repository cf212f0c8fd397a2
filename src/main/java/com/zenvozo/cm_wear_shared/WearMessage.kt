/*
 * Serializable messages for the connected nodes, each type with its own fixed path. Singletons
 * expose the path on the object itself and data classes expose it on their companion;
 * WearableMessageSender reads these paths to route a message.
 */
package com.zenvozo.cm_wear_shared

import java.io.Serializable

sealed interface WearMessage: Serializable {

    object FastFeatureCreated: WearMessage{
        private const val PATH = "/wear/fast_feature_created/"
        val path: String get() = "$PATH"
    }

    object TrackSaved : WearMessage {
        private const val PATH = "/wear/track_saved/"
        val path: String get() = "$PATH"
    }

    data class OpenMapQuestion(val project: String, val commandToExecute: WearCommand) : WearMessage {
        companion object {
            private const val PATH = "/wear/open_map_question/"
            val path: String get() = "$PATH"
        }
    }

    data class Error(val msg: String) : WearMessage {
        companion object {
            private const val PATH = "/wear/error/"
            val path: String get() = "$PATH"
        }
    }
}
