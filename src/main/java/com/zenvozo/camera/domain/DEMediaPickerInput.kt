package com.zenvozo.camera.domain

/**
 * What to pick: media (from the camera when cameraSettings is set, otherwise from the gallery) or
 * any file.
 */
class DEMediaPickerInput {
    var cameraSettings: DECameraSettings? = null
    var type: PickerInputType = PickerInputType.ANY_FILE()

    sealed class PickerInputType {
        /**
         * With needsReadLocation the location stored in a photo is read into the result.
         */
        class MEDIA(val types: Set<DEMediaType>, val needsReadLocation: Boolean) : PickerInputType()
        class ANY_FILE : PickerInputType()
    }
}
