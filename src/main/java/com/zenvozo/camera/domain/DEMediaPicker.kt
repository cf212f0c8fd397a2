/*
 * Runs one media request at a time through system intents: present stores the request, asks for
 * missing permissions, and then start launches a camera capture or a content picker. The host
 * activity must forward its permission and activity results to the two handle methods, which
 * ignore other request codes and finish the stored request with one DEMediaResult. The pending
 * request lives only in memory, so a process restart loses it and its completion.
 */
package com.zenvozo.camera.domain

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zenvozo.ade.core.util.file.FileInput
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes a photo or video with the device camera, or picks media or any file, through system
 * intents. The host activity passes its activity and permission results to handleActivityResult
 * and handleOnRequestPermissionsResult; the completion is called once per present, except when the
 * app is restarted in between.
 */
object DEMediaPicker {
    /**
     * These are distinct codes, so the handle methods can tell this picker's results apart from
     * the activity's other requests.
     */
    private const val REQUEST_CAMERA = 0x6d01
    private const val REQUEST_PICK = 0x6d02
    private const val REQUEST_PERMISSIONS = 0x6d03

    /**
     * A new shot is refused when the storage it goes to has less free space than this.
     */
    private const val MIN_FREE_SPACE = 20L * 1024 * 1024

    /**
     * outputFile is set only when a camera intent is about to start, so a non-null value marks a
     * capture whose file may exist.
     */
    private class Request(val input: DEMediaPickerInput, val completion: (DEMediaResult) -> Unit) {
        var outputFile: File? = null
    }

    /**
     * A second present replaces this request, and the first request's completion is then never
     * called.
     */
    private var request: Request? = null

    fun present(activity: Activity?, input: DEMediaPickerInput, completion: (DEMediaResult) -> Unit) {
        // No request is stored in this case, so a later result cannot reach this completion.
        if (activity == null) {
            completion(DEMediaResult.Failed)
            return
        }
        request = Request(input, completion)
        val missing = requiredPermissions(activity, input).filter { !isGranted(activity, it) }
        if (missing.isEmpty()) {
            start(activity)
        } else {
            // The result arrives in handleOnRequestPermissionsResult, which checks the permissions
            // again.
            ActivityCompat.requestPermissions(activity, missing.map { it.permission }.toTypedArray(), REQUEST_PERMISSIONS)
        }
    }

    fun handleOnRequestPermissionsResult(activity: Activity, requestCode: Int) {
        if (requestCode != REQUEST_PERMISSIONS) return
        val request = request ?: return
        // Rechecks the live grant state instead of reading grant arrays. The first permission
        // still missing is the one reported.
        val denied = requiredPermissions(activity, request.input).firstOrNull { !isGranted(activity, it) }
        if (denied != null) {
            finish(DEMediaResult.PermissionDenied(denied))
        } else {
            start(activity)
        }
    }

    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_PICK) return
        val request = request ?: return
        val outputFile = request.outputFile
        if (resultCode != Activity.RESULT_OK) {
            // Removes the file made for a cancelled or failed capture.
            outputFile?.delete()
            finish(DEMediaResult.Cancelled)
            return
        }
        val needsReadLocation = (request.input.type as? DEMediaPickerInput.PickerInputType.MEDIA)?.needsReadLocation == true
        val item = if (requestCode == REQUEST_CAMERA) {
            // Some camera apps ignore the output uri and return the video's own uri instead.
            val uri = data?.data
            when {
                // A non-empty output file comes first. A location from DevelopedModule is written
                // into its Exif data and also returned. Without one, the location is read back
                // from the file only when needsReadLocation is set.
                outputFile != null && outputFile.length() > 0 -> {
                    val location = (request.input.cameraSettings as? DECameraSettings.DevelopedModule)?.location
                    location?.let { writeLocation(outputFile, it) }
                    DEMediaResult.Success.Item(
                        FileInput.FromFilePath(outputFile),
                        location ?: if (needsReadLocation) readLocation(activity, Uri.fromFile(outputFile)) else null
                    )
                }
                // Used when the camera app wrote nowhere useful but returned a uri. No location is
                // read in this case.
                uri != null -> DEMediaResult.Success.Item(FileInput.FromUri(uri), null)
                else -> null
            }
        } else {
            data?.data?.let {
                DEMediaResult.Success.Item(FileInput.FromUri(it), if (needsReadLocation) readLocation(activity, it) else null)
            }
        }
        // A missing item, meaning no usable file and no returned uri, ends as Failed.
        finish(if (item != null) DEMediaResult.Success(listOf(item)) else DEMediaResult.Failed)
    }

    private fun finish(result: DEMediaResult) {
        // The request is cleared before completion runs, so the completion can call present again
        // and a later result cannot finish the same request twice.
        val request = request ?: return
        this.request = null
        request.completion(result)
    }

    /**
     * Camera capture needs both cameraSettings and a MEDIA type; ANY_FILE always opens the picker.
     */
    private fun isCamera(input: DEMediaPickerInput) =
        input.cameraSettings != null && input.type is DEMediaPickerInput.PickerInputType.MEDIA

    /**
     * Only a permission the app declares is asked for: the camera app needs no permission of ours
     * unless the manifest lists CAMERA, in which case Android requires it to be granted.
     */
    private fun requiredPermissions(context: Context, input: DEMediaPickerInput): List<DEMediaPermission> {
        // Only CAMERA can ever be returned, and only when the manifest lists it.
        if (!isCamera(input)) return emptyList()
        val declared = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: return emptyList()
        return listOf(DEMediaPermission.CAMERA).filter { declared.contains(it.permission) }
    }

    private fun isGranted(context: Context, permission: DEMediaPermission) =
        ContextCompat.checkSelfPermission(context, permission.permission) == PackageManager.PERMISSION_GRANTED

    private fun start(activity: Activity) {
        val request = request ?: return
        val input = request.input
        val type = input.type
        if (isCamera(input)) {
            // With no camera hardware the request ends before any file or directory is made.
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                finish(DEMediaResult.CameraNotFound)
                return
            }
            // A set that contains Photo takes a photo even if Video is also in it. A set with only
            // Video, or an empty set, records a video.
            val isPhoto = (type as DEMediaPickerInput.PickerInputType.MEDIA).types.contains(DEMediaType.Photo)
            // Falls back to a private "camera" folder when external app storage is not available.
            val directory = activity.getExternalFilesDir(if (isPhoto) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES)
                ?: File(activity.filesDir, "camera")
            directory.mkdirs()
            // Checks for 20 MiB, which is 20,971,520 bytes, of usable space on the chosen
            // directory.
            if (directory.usableSpace < MIN_FREE_SPACE) {
                finish(DEMediaResult.MemoryOutOfBounds)
                return
            }
            // The name has second-level precision, so two shots within one second get the same
            // name and the second overwrites the first.
            val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(directory, if (isPhoto) "IMG_$name.jpg" else "VID_$name.mp4")
            val uri = try {
                // Throws IllegalArgumentException when the file is outside the paths set up for
                // the packageName + ".provider" authority.
                FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
            } catch (e: IllegalArgumentException) {
                finish(DEMediaResult.Failed)
                return
            }
            request.outputFile = file
            // The grant flags let the camera app write to, and read, the app's uri.
            val intent = Intent(if (isPhoto) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startForResult(activity, intent, REQUEST_CAMERA, DEMediaResult.CameraNotFound)
        } else {
            val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            val mimeTypes = (type as? DEMediaPickerInput.PickerInputType.MEDIA)?.types?.map {
                when (it) {
                    DEMediaType.Photo -> "image/*"
                    DEMediaType.Video -> "video/*"
                }
            }
            when {
                mimeTypes == null || mimeTypes.isEmpty() -> intent.type = "*/*"
                mimeTypes.size == 1 -> intent.type = mimeTypes[0]
                else -> intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
            startForResult(activity, intent, REQUEST_PICK, DEMediaResult.Failed)
        }
    }

    private fun startForResult(activity: Activity, intent: Intent, requestCode: Int, notFound: DEMediaResult) {
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // When no app can handle the intent, the request ends with the caller's chosen result.
            request?.outputFile = null
            finish(notFound)
        }
    }

    /**
     * Stores the location in the photo's Exif data.
     */
    private fun writeLocation(file: File, location: Location) {
        try {
            // Any error leaves the photo untagged, and the capture still succeeds.
            val exif = ExifInterface(file.absolutePath)
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.latitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (location.latitude < 0) "S" else "N")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.longitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (location.longitude < 0) "W" else "E")
            if (location.hasAltitude()) {
                // Altitude is stored as absolute metres in thousandths, with ref "1" below sea
                // level. For example, -12.3456 gives "12346/1000" and ref "1".
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "${Math.round(Math.abs(location.altitude) * 1000)}/1000")
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, if (location.altitude < 0) "1" else "0")
            }
            exif.saveAttributes()
        } catch (e: Exception) {
            // the photo is kept untagged
        }
    }

    /**
     * The location in a photo's Exif data, or null when it has none or can't be read. Content
     * other than files is read on Android 7 and later.
     */
    private fun readLocation(context: Context, uri: Uri): Location? {
        // Any exception, such as a malformed rational, gives null rather than failing the result.
        return try {
            val exif = when {
                uri.scheme == "file" -> ExifInterface(uri.path!!)
                // Reading Exif from a stream needs the API 24 constructor, so older devices get no
                // location for content uris.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
                else -> null
            } ?: return null
            // A photo missing either coordinate is treated as having no location.
            val latitude = fromRational(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)) ?: return null
            val longitude = fromRational(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)) ?: return null
            Location("exif").apply {
                this.latitude = if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) == "S") -latitude else latitude
                this.longitude = if (exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) == "W") -longitude else longitude
                if (exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) altitude = exif.getAltitude(0.0)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Degrees as Exif's "degrees/1,minutes/1,seconds*1000/1000".
     */
    private fun toRational(degrees: Double): String {
        // For example, 51.5074 gives whole 51, minutes 30 from 30.444, and seconds 26640
        // thousandths from 26.64, so the result is "51/1,30/1,26640/1000". The sign is dropped
        // here and written as the ref tag.
        val value = Math.abs(degrees)
        val whole = value.toInt()
        val minutes = ((value - whole) * 60).toInt()
        val seconds = Math.round(((value - whole) * 60 - minutes) * 60 * 1000)
        return "$whole/1,$minutes/1,$seconds/1000"
    }

    private fun fromRational(text: String?): Double? {
        // A part without "/" or with a non-number throws, and readLocation's catch turns that into
        // null.
        val parts = text?.split(",")?.map { part ->
            val (numerator, denominator) = part.split("/").map { it.trim().toDouble() }
            numerator / denominator
        } ?: return null
        if (parts.size != 3) return null
        // For example, "51/1,30/1,26640/1000" gives 51 + 30/60 + 26.64/3600 = 51.5074.
        return parts[0] + parts[1] / 60 + parts[2] / 3600
    }
}
