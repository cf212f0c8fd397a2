/*
 * Reports how a media pick ended: one or more items with an optional location, a denied
 * permission, no camera, too little storage, cancellation, or failure.
 */
package com.zenvozo.camera.domain

import android.location.Location
import com.zenvozo.ade.core.util.file.FileInput

sealed class DEMediaResult {
    class Success(val items: List<Item>) : DEMediaResult() {
        class Item(val fileInput: FileInput, val location: Location?)
    }

    class PermissionDenied(val mediaPermission: DEMediaPermission) : DEMediaResult()
    object Failed : DEMediaResult()
    object CameraNotFound : DEMediaResult()

    /**
     * Not enough free storage for a new shot.
     */
    object MemoryOutOfBounds : DEMediaResult()
    object Cancelled : DEMediaResult()
}
