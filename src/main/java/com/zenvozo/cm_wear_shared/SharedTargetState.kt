/*
 * Serializable target state: ACTIVE carries two strings, while INACTIVE carries nothing.
 */
package com.zenvozo.cm_wear_shared

import java.io.Serializable

sealed class SharedTargetState : Serializable {
    data class ACTIVE(val toDestination: String, val approaching: String) : SharedTargetState()
    data object INACTIVE : SharedTargetState()
}
