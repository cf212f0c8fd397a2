/*
 * Holds the drawable ids of the camera screen's buttons and capture circles in one process-wide
 * instance. The application sets it through setShared, and readers get null until it does.
 */
package com.zenvozo.camera.domain

import androidx.annotation.DrawableRes

/**
 * Images of the camera screen controls, set by the application at start.
 */
class CameraRIDContainer(
    @DrawableRes val img_camera_apply_button: Int,
    @DrawableRes val img_camera_back_button: Int,
    @DrawableRes val img_camera_cancel_button: Int,
    @DrawableRes val img_camera_gallery_button: Int,
    @DrawableRes val camera_photo_circle: Int,
    @DrawableRes val img_camera_switch_button: Int,
    @DrawableRes val camera_video_circle: Int,
    @DrawableRes val camera_video_stop: Int
) {
    companion object {
        /**
         * Only setShared can assign it.
         */
        var shared: CameraRIDContainer? = null
            private set

        @JvmStatic
        fun setShared(shared: CameraRIDContainer?) {
            this.shared = shared
        }
    }
}
