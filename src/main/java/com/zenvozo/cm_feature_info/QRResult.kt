package com.zenvozo.cm_feature_info

import java.io.Serializable

/** A scanned QR text meant for the field of that name. */
class QRData(val fieldName: String, val content: String) : Serializable

/** The outcome of a QR scan started from a field of the feature info panel. */
sealed class QRResult : Serializable {
    class Success(val data: QRData) : QRResult()
    class Failure : QRResult()
    class CameraPermissionNotGranted : QRResult()
}
