package com.zenvozo.camera.domain

import android.location.Location

/**
 * Given to the picker, it takes a new shot with the camera instead of picking from the gallery.
 */
sealed class DECameraSettings {
    /**
     * The app's own capture: the photo is tagged with location when it is known.
     */
    class DevelopedModule(val location: Location?) : DECameraSettings()
}
