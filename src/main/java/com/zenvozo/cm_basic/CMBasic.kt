/*
 * Provides an abstract Android Application base and static helpers for the app. On initialization
 * it builds brand data, the log, a bitmap disk cache and settings, then configures map cache
 * storage and an HTTP log environment variable in a fixed order. It records the lifecycle state of
 * each activity class to tell whether the app is in the background, and saves the last exception
 * as JSON in a private SharedPreferences file. The companion object casts SDK.getContext() to this
 * Application to reach its brand data, settings, log and flow presentation. It also copies
 * coordinate text to the clipboard and maps media picker results to message string resources.
 */
package com.zenvozo.cm_basic

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.system.Os
import androidx.multidex.MultiDex
import androidx.preference.PreferenceManager
import com.landelin.elitemap.LocationEngine
import com.zenvozo.ade.core.cache.Cache
import com.zenvozo.ade.core.cache.manager.disk.BmpDiskManager
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.camera.domain.DECameraSettings
import com.zenvozo.camera.domain.DEMediaPermission
import com.zenvozo.camera.domain.DEMediaPicker
import com.zenvozo.camera.domain.DEMediaPickerInput
import com.zenvozo.camera.domain.DEMediaResult
import com.zenvozo.camera.domain.DEMediaType
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.sdk.AppLifecycle
import com.zenvozo.carrymap.sdk.Native
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.cm_settings_basic.ISettings
import com.zenvozo.iservices.ILog
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("ApplySharedPref")
class CMBasic {

    interface AppFlow

    abstract class Application<TBrandData : IBrandData, TSettings : ISettings> : com.zenvozo.carrymap.controls.Application() {
        /**
         * Keyed by activity class, not instance: two live instances of one class share an entry,
         * the latest event wins, and a DESTROY removes the entry even if another instance of that
         * class remains.
         */
        private val currentActivityState = ConcurrentHashMap<Class<*>, ActivityLifecycleState>()

        /**
         * True when no tracked class is RESUMED, which includes an empty map before any activity
         * has been created.
         */
        val isBackground: Boolean
            get() = currentActivityState.entries.find { it.value == ActivityLifecycleState.RESUMED } == null

        fun getActivityState(cls: Class<*>): ActivityLifecycleState? {
            return currentActivityState[cls]
        }

        lateinit var brandData: TBrandData

        lateinit var settings: TSettings

        lateinit var diskImageCache: Cache<Bitmap>

        var log: ILog? = null

        /**
         * PAUSE steps a class back to STARTED and STOP steps it back to CREATED, so each entry
         * reflects the latest event for that class; the subclass hook runs after the map is
         * updated and also receives unmapped events.
         */
        val lifecycle: AppLifecycle = object : AppLifecycle(null) {
            override fun onActivityEvent(activity: Activity, event: Event, savedInstanceState: Bundle?) {
                when (event) {
                    Event.CREATE -> currentActivityState[activity.javaClass] = ActivityLifecycleState.CREATED
                    Event.START -> currentActivityState[activity.javaClass] = ActivityLifecycleState.STARTED
                    Event.RESUME -> currentActivityState[activity.javaClass] = ActivityLifecycleState.RESUMED
                    Event.PAUSE -> currentActivityState[activity.javaClass] = ActivityLifecycleState.STARTED
                    Event.STOP -> currentActivityState[activity.javaClass] = ActivityLifecycleState.CREATED
                    Event.DESTROY -> currentActivityState.remove(activity.javaClass)
                    else -> {}
                }
                this@Application.onActivityLifecycleEvent(activity, event)
            }
        }

        var clipboard: Clipboard? = null

        /**
         * Read from SharedPreferences on every access and deserialized with Gson; yields null when
         * nothing has been stored.
         */
        val lastException: Throwable?
            get() {
                val value = getSharedPreferences(LAST_EXCEPTION_PREFS, Context.MODE_PRIVATE).getString(LAST_EXCEPTION_KEY, null)
                return value?.let { Gson().fromJson(it, Throwable::class.java) }
            }

        /**
         * A null value clears the whole prefs file; commit() writes synchronously rather than in
         * the background like apply().
         */
        fun setLastException(value: Throwable?) {
            val editor = getSharedPreferences(LAST_EXCEPTION_PREFS, Context.MODE_PRIVATE).edit()
            if (value == null) {
                editor.clear().commit()
            } else {
                editor.putString(LAST_EXCEPTION_KEY, Gson().toJson(value)).commit()
            }
        }

        class Clipboard(val source: Source, val isMove: Boolean)

        override fun onInitialize(){
            super.onInitialize()

            brandData = createBrandData()

            setupAnalyticsAndCrashlytics()

            log = createLog(this)
            diskImageCache = Cache(BmpDiskManager(this, AppDirectories.imageCache))

            /**
             * Settings must be assigned before setCacheStorage reads settings.cacheSize; otherwise
             * the lateinit access throws inside its catch block and the cache size is never set.
             */
            settings = createSettings()
            getWhatsNewResources()
            setServerLog()
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            /**
             * The flag defaults to false, so only a launch with no stored flag sets IS_FIRST_LOAD;
             * the flag is then stored as true.
             */
            if (!prefs.getBoolean("firstTime", false)) {
                IS_FIRST_LOAD = true
                try {
                    val editor = prefs.edit()
                    editor.putBoolean("firstTime", true)
                    editor.apply()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            setCacheStorage()
            try {
                // The versionCode is compared as a string against a stored value that defaults to
                // "". A first launch therefore also counts as an update, which clears the image
                // cache and calls onVersionUpdate.
                val versionName: String =
                    packageManager.getPackageInfo(packageName, 0).versionCode.toString()
                if (versionName != prefs.getString("app_version", "")) {
                    IS_VERSION_UPDATED = true
                    try {
                        diskImageCache.clear()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    onVersionUpdate()
                    // Stored only after onVersionUpdate returns; an exception thrown there is not
                    // caught here, so the version would not be recorded.
                    prefs.edit().putString("app_version", versionName).apply()
                }

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            /**
             * Registered last, so activity events that occur before this point are not tracked.
             */
            registerActivityLifecycleCallbacks(lifecycle)

            LocationEngine.ROTATE_TO_MOVE_DIRECTION_SPEED_KM_BY_HOUR = 10
            SDK.logger = createExceptionLogger()
        }

        override fun attachBaseContext(base: Context){
            super.attachBaseContext(base)
            // MultiDex must be installed after the base context is attached.
            MultiDex.install(this)
        }

        fun onRelease(){
            FileUtils.deleteFile(AppDirectories.temp)
            AppDirectories.createAllPatch()
        }

        /**
         * Returns silently when external storage is unavailable and getExternalFilesDir gives
         * null; the map cache file is "mapCache" inside the external "cache" directory.
         */
        private fun setCacheStorage() {
            try {
                val cacheDir = getExternalFilesDir("cache") ?: return
                val file = File(cacheDir.absolutePath, "mapCache")
                Native.CacheSetStorageFileName(file.absolutePath)
                com.zenvozo.carrymap.sdk.common.Cache.setMaxSize(settings.cacheSize)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * HTTP_LOG_FILE is set for the process, overwriting any earlier value, only when
         * logWebRequests.txt already exists in the external "Data" directory; otherwise it is
         * removed.
         */
        private fun setServerLog() {
            val dir = getExternalFilesDir("Data") ?: return

            val filename =
                dir.absolutePath + File.separator + "logWebRequests.txt"

            val logFile = File(filename)

            try {

                if (logFile.exists()) {
                    Os.setenv("HTTP_LOG_FILE", filename, true)
                } else {
                    Os.unsetenv("HTTP_LOG_FILE")
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        protected abstract fun setupAnalyticsAndCrashlytics()
        abstract fun createLog(context: Context): ILog
        abstract fun getWhatsNewResources()
        abstract fun createBrandData(): TBrandData
        abstract fun createSettings(): TSettings
        abstract fun createExceptionLogger(): SDK.ExceptionLogger
        abstract fun onVersionUpdate()
        abstract fun presentFlow(flow: AppFlow)

        open fun onActivityLifecycleEvent(activity: Activity, event: AppLifecycle.Event) {}
    }

    companion object {
        /**
         * The keys below are prefixed with this class name, e.g. LAST_EXCEPTION_PREFS becomes
         * "com.zenvozo.cm_basic.CMBasic.LAST_EXCEPTION_PREFS".
         */
        val TAG = CMBasic::class.java.name
        val KEY_INTENT_IS_FROM_IMPORTED_DATA = TAG + ".key_intent_is_from_imported_data"
        @JvmField
        val KEY_INTENT_DEEPLINK_DATA = TAG + ".key_intent_deeplink_data"
        var IS_FIRST_LOAD = false
        var IS_VERSION_UPDATED = false
        val LAST_EXCEPTION_PREFS = TAG + ".LAST_EXCEPTION_PREFS"
        const val LAST_EXCEPTION_KEY = "LAST_EXCEPTION"

        /**
         * This getter, brandData and settings use a hard cast and throw if the SDK context is not
         * this Application; presentFlow and logEvent use a safe cast and silently do nothing.
         */
        val lifecycle: AppLifecycle
            get() = (SDK.getContext() as Application<*, *>).lifecycle

        @JvmStatic
        fun presentFlow(flow: AppFlow) {
            (SDK.getContext() as? Application<*, *>)?.presentFlow(flow)
        }

        @JvmStatic
        fun copyCoordinatesText(coordinatesText: String): String? {
            val clipboard = SDK.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
            // Only the part before the first "(" is copied
            val index = coordinatesText.indexOf("(")
            // For example, "55.1, 37.2 (WGS 84)" is cut to "55.1, 37.2 " with the trailing space
            // kept, while text without "(" is copied whole.
            var cutEnd = if (index == -1) coordinatesText.length else index
            val data = ClipData.newPlainText("coordinates", coordinatesText.subSequence(0, cutEnd))
            clipboard.setPrimaryClip(data)
            // Returns null when the clipboard service is missing or the clip cannot be read back
            // or is empty.
            if (!clipboard.hasPrimaryClip()) {
                return null
            }
            val clip = clipboard.primaryClip ?: return null
            if (clip.itemCount == 0) {
                return null
            }
            // The text comes from the locally built ClipData; the read-back clip only serves to
            // check that something landed on the clipboard.
            return data.getItemAt(0).text.toString()
        }

        @JvmStatic
        fun openMediaPicker(activity: Activity?, cameraSettings: DECameraSettings?, fileType: FileType,
                            completion: (success: DEMediaResult.Success?, errorMessage: Int?) -> Unit) {
            val input = DEMediaPickerInput()
            input.cameraSettings = cameraSettings
            // Only PHOTO forwards needsReadLocation; MEDIA allows photos and videos but always
            // passes false.
            input.type = when(fileType) {
                is FileType.PHOTO -> DEMediaPickerInput.PickerInputType.MEDIA(setOf(DEMediaType.Photo), fileType.needsReadLocation)
                is FileType.MEDIA -> DEMediaPickerInput.PickerInputType.MEDIA(setOf(DEMediaType.Photo, DEMediaType.Video), false)
                is FileType.ANY -> DEMediaPickerInput.PickerInputType.ANY_FILE()
            }
            // Each failure calls completion with a null result and a string resource ID; Cancelled
            // never calls completion, so callers get no callback on cancel.
            DEMediaPicker.present(activity, input) { result ->
                when(result){
                    is DEMediaResult.Success -> { completion(result, null) }
                    is DEMediaResult.PermissionDenied -> when(result.mediaPermission) {
                        DEMediaPermission.WRITE_EXTERNAL_STORAGE -> completion(null,R.string.msg_no_storage_permission)
                        DEMediaPermission.CAMERA -> completion(null,R.string.msg_no_camera_permission)
                    }
                    is DEMediaResult.Failed -> completion(null, R.string.msg_failed_load_file)
                    is DEMediaResult.CameraNotFound -> completion(null, R.string.msg_not_found_camera)
                    is DEMediaResult.MemoryOutOfBounds -> completion(null,R.string.msg_no_available_memory_to_load_photo)
                    is DEMediaResult.Cancelled -> {}
                }
            }

        }

        @JvmStatic
        val brandData: IBrandData
            get() = (SDK.getContext() as Application<*, *>).brandData

        @JvmStatic
        val settings: ISettings
            get() = (SDK.getContext() as Application<*, *>).settings

        @JvmStatic
        fun logEvent(event: String) {
            (SDK.getContext() as? Application<*, *>)?.log?.logEvent(event)
        }

        @JvmStatic
        fun logEvent(event: String, bundle: Bundle) {
            (SDK.getContext() as? Application<*, *>)?.log?.logEvent(event, bundle)
        }

        var importedType: String? = null
    }
}
