package com.zenvozo.camera.domain

import android.Manifest

/**
 * A runtime permission the picker may need, with its manifest name.
 */
enum class DEMediaPermission(val permission: String) {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    CAMERA(Manifest.permission.CAMERA)
}
