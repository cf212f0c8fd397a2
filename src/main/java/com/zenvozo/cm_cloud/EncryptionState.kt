/*
 * Three levels of encryption support: none, unavailable or available.
 */
package com.zenvozo.cm_cloud

enum class EncryptionState {
    NONE,
    UNAVAILABLE,
    AVAILABLE
}
