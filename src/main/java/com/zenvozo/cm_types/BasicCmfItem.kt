/*
 * Wraps a map file on disk as a browsable item that can be shown as a map layer. getCmfResult is
 * the one place that opens the file. It caches the result by the file's last-modified time: the
 * cmf property reuses that cache, while createLayers, lock and unlock force a fresh load. Title,
 * description, name and preview come first from gallery data found in the cloud catalog, then from
 * the file itself. galleryInfo pushes its values into the layer's title and description
 * observables, but only after createLayers has captured them. Subclasses supply the protection
 * storage, the invalid-access states, the default preview, a pre-create check and a gallery-change
 * callback.
 */
package com.zenvozo.cm_types

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.controls.core.explorer2.item.DateItem
import com.zenvozo.carrymap.controls.core.explorer2.item.Info
import com.zenvozo.carrymap.controls.core.explorer2.item.InfoItem
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.explorer2.item.LockedItem
import com.zenvozo.carrymap.controls.core.explorer2.item.LogoItem
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer
import com.zenvozo.carrymap.controls.core.security.SecurityManager
import com.zenvozo.carrymap.controls.core.security.model.Password
import com.zenvozo.carrymap.controls.core.state.State
import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.carrymap.sdk.cmf.AccessException
import com.zenvozo.carrymap.sdk.cmf.CMFile
import com.zenvozo.carrymap.sdk.cmf.CMMapLayer
import com.zenvozo.carrymap.sdk.cmf.ProtectionKey
import com.zenvozo.carrymap.sdk.cmf.ProtectionStorage
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_basic.info
import com.zenvozo.cm_cloud.Cloud
import com.zenvozo.cm_cloud.CatalogItem
import com.zenvozo.cm_cloud.PreviewManager
import com.zenvozo.threading.BackgroundThread
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections

abstract class BasicCmfItem protected constructor(
    source: Source
) : ItemImpl(source),
    ShareItem,
    DateItem,
    LockedItem,
    InfoItem,
    LayerItem,
    LogoItem {

    companion object {
        const val TYPE = "cmf2"

        /**
         * Returns false both when the file is missing and when the check throws, because every
         * exception is swallowed.
         */
        @JvmStatic
        fun isValidCmf(file: File): Boolean {
            try {
                if (!file.exists()) {
                    return false
                }
                return CMFile.isValidCmf(file)
            } catch (e: Exception) {
            }
            return false
        }
    }

    /**
     * Null means nothing is loaded or the file has vanished. A failure keeps the exception from
     * opening the file. As a JVM transient field, it is skipped by Java serialization.
     */
    @Transient
    private var _cmfResult: Result<CMFile?>? = null

    // Cached file as it is, without reloading it from disk
    private val _cmf: CMFile?
        get() = _cmfResult?.getOrNull()

    private val fileSource: FileSource
        get() = source as FileSource

    private val file: File
        get() = fileSource.file

    /**
     * Fallback order is gallery description, then map name, then the inherited description, then
     * the source name. Any exception yields an empty string.
     */
    override val description: CharSequence get() {
        try {
            galleryInfo?.let { return it.description }
            val name = cmf?.mapName ?: super.description ?: source.name
            return name
        } catch (e: Exception) {
        }

        return ""
    }

    /**
     * The subclass callback runs first. The observables are null until createLayers runs, so an
     * earlier assignment only stores the model. A null model re-sends each observable's current
     * value.
     */
    var galleryInfo: GalleryInfoModel? = null
        set(value) {
            field = value
            onUpdateGalleryInfo(value)
            titleObs?.let {
                val title = value?.name ?: it.currentValue
                it.accept(title, true)
            }

            descriptionObs?.let {
                val description = value?.description ?: it.currentValue
                it.accept(description, true)
            }
        }

    /**
     * Records the file's last-modified time at the latest load attempt, including failed ones. It
     * is the cache key in getCmfResult and an input to Password.cmf during unlock.
     */
    var modifyTime: Long? = null
        private set
    private var titleObs: SDKObservable<String>? = null
    private var descriptionObs: SDKObservable<String>? = null

    /**
     * Forces a reload. A missing file raises FileNotFoundException, a null result raises
     * IOException, and a failed open rethrows its own exception through getOrThrow.
     */
    @Throws(IOException::class)
    override fun createLayers(): List<LegendLayer> {
        if (!file.exists()) {
            throw FileNotFoundException()
        }
        val cmf = getCmfResult(true)?.getOrThrow() ?: throw IOException()
        checkBeforeCreate()
        cmf.assertLimitedAccess()
        val layer = CMMapLayer(
            file.absolutePath,
            createProtectionStorage(),
            false
        )

        // These observables are kept so that gallery data arriving later, through the galleryInfo
        // setter, can retitle the existing layer.
        titleObs = layer.titleObservable
        descriptionObs = layer.descriptionObservable

        val title = layer.name ?: fileSource.name
        val parent = LegendLayerImpl(fileSource, layer, title, name.toString())

        titleObs?.let {
            val title = galleryInfo?.name ?: title
            it.accept(title!!, true)
        }
        descriptionObs?.let {
            val description = galleryInfo?.description ?: name.toString()
            it.accept(description, true)
        }

        // The gallery lookup runs on a background thread, so the title may change after this
        // method returns.
        if (galleryInfo == null) {
            loadGalleryInfo()
        }

        return Collections.singletonList<LegendLayer>(parent)
    }

    @Throws(IOException::class)
    override fun loadInfo(): Info {
        // Uses the cached file without forcing a reload, so a failed or missing load surfaces here
        // as IOException.
        val cmf = cmf ?: throw IOException()
        val res = Info(cmf.mapName)
        res.publisher = cmf.publisher
        res.author = cmf.author
        res.company = cmf.company
        res.email = cmf.email
        res.url = cmf.url
        res.coordinateSystem = getCoordinateSystem(cmf)
        res.additionalInfo = cmf.additionalInfo
        return res
    }

    /**
     * Only an IOException from reading the map is turned into a null result.
     */
    private fun getCoordinateSystem(cmf: CMFile): String? {
        try {
            val spatialReference = cmf.map.spatialReference
            return spatialReference!!.info
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * Returns false when there is no password protection. It returns true without locking when the
     * file cannot be loaded or is already denied for an invalid password. On a successful lock it
     * clears the stored password for this uid.
     */
    override fun lock(): Boolean {
        if (!isProtectedByPassword()) return false
        val cmf = getCmf(true) ?: return true
        if (cmf.denyReasons.contains(AccessException.Reason.INVALID_PASSWORD)) {
            return true
        }
        if (cmf.lock()) {
            SecurityManager().putPassword(
                fileSource.uid,
                null
            )
            return true
        }
        return false
    }

    override fun unlock(query: String?): Boolean {
        // This check reads the cache before the reload below, so an item never loaded counts as
        // unlocked.
        if (_cmf == null || !isProtectedByPassword()) return true
        val cmf = getCmf(true)
        val modifyTime = modifyTime ?: return true
        // The password is built from the query and the recorded modify time. It is written into
        // the cached key only when that key is a SUCCESS.
        val password = Password.cmf(query, modifyTime)
        val key = createProtectionStorage().getCachedKey(file)
        if (key != null) {
            val success = key as? ProtectionKey.SUCCESS
            success?.let {
                it.password = password.toString()
            }
            if (cmf != null && cmf.unlock(key)) {
                SecurityManager().putPassword(
                    fileSource.uid,
                    password
                )
                return true
            }
        }
        return false
    }


    /**
     * Limited access maps each denial reason to a state: date limits give TimeState, a wrong
     * password gives UnlockAction, and device or key errors are delegated to the subclass. An open
     * but password-protected file offers LockAction.
     */
    override val state: State? get() {
        cmf?.let {
            if (it.openState === CMFile.OpenState.LIMITED_ACCESS) {
                return when (it.reason) {
                    AccessException.Reason.START_DATE,
                    AccessException.Reason.EXPIRED_DATE -> {
                        TimeState()
                    }

                    AccessException.Reason.INVALID_DEVICE_ID -> {
                        getInvalidState(CMTypes.InvalidCmfType.DEVICE_ID)
                    }

                    AccessException.Reason.INVALID_PASSWORD -> {
                        UnlockAction()
                    }

                    AccessException.Reason.INVALID_KEY -> {
                        getInvalidState(CMTypes.InvalidCmfType.KEY)
                    }
                }
            } else if (it.isProtectedByPassword) {
                return LockAction()
            }
        }
        return null
    }

    /**
     * The posted task, and therefore the galleryInfo setter and onUpdateGalleryInfo, runs on the
     * background thread.
     */
    fun loadGalleryInfo() {
        BackgroundThread.getInstance().post {
            Cloud.observable.currentValue.existing?.let { root ->
                updateGalleryInfo(root.items)
            }
        }
    }


    /**
     * Matches catalog entries by file name and recurses only into entries that do not match. For
     * example, with file a.cmf and catalog [folder[a.cmf]], the folder misses, its children are
     * searched, and a.cmf matches. The loop does not stop at a match, so a later match overwrites
     * an earlier one.
     */
    fun updateGalleryInfo(catalogItems: List<CatalogItem>) {
        val source = this.fileSource
        for (item in catalogItems) {
            if (source.file.name == item.name) {
                val model = GalleryInfoModel(
                    item.id,
                    item.title,
                    item.details,
                    item.thumbnailId,
                    item.encrypted
                )
                GalleryManager.put(
                    this,
                    model
                )
                this.galleryInfo = model
            } else {
                updateGalleryInfo(item.items)
            }
        }
    }

    val isValidCmf: Boolean
        get() = isValidCmf(file)

    override val shareType: String get() {
        return "file"
    }

    /**
     * The gallery title replaces the file name whenever gallery data is present.
     */
    override val name: CharSequence get() {
        val color = ADE.getColor(R.color.text_gray_light)
        val galleryInfo = galleryInfo
        return if (galleryInfo != null) {
            fileSource.getSpannableGalleryName(galleryInfo.name, color)
        } else {
            fileSource.getSpannableName(color)
        }
    }


    private fun isProtectedByPassword(): Boolean {
        val cmf = cmf ?: return false
        return cmf.isProtectedByPassword
    }

    // Tries up to three times, then falls back to the default preview
    override fun loadPreview(width: Int, height: Int): Preview {
        var i = 1
        while (true) {
            try {
                return loadImpl(width, height)
            } catch (e: Exception) {
                // The third failure returns the default preview. Between attempts it sleeps one
                // second, so it waits about two seconds at most. An interrupt restores the flag
                // and stops retrying.
                if (i == 3) {
                    return createDefaultPreview(width, height)
                } else {
                    try {
                        Thread.sleep(1000)
                    } catch (ex: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return createDefaultPreview(width, height)
                    }
                }
            }
            i++
        }
    }

    @Throws(IOException::class)
    private fun loadImpl(width: Int, height: Int): Preview {
        val model = galleryInfo
        if (model != null) {
            val api = PreviewManager.obtainImage(
                model.thumbnailId,
                model.thumbnailId,
                width,
                height
            )
            return Preview(api, false)
        } else {
            return Preview(cmf?.getPreview(width, height), false)
        }
    }

    /**
     * Reads without forcing a reload and shares the monitor with getCmf and getCmfResult.
     */
    private val cmf: CMFile?
        @Synchronized
        get() {
            return getCmf(false)
        }

    /**
     * Only drops the cached result. modifyTime stays, but the next access reloads because no file
     * is cached.
     */
    fun clear() {
        _cmfResult = null
    }

    @Synchronized
    private fun getCmf(needsUpdate: Boolean): CMFile? {
        return getCmfResult(needsUpdate)?.getOrNull()
    }


    @Synchronized
    private fun getCmfResult(needsUpdate: Boolean): Result<CMFile?>? {
        val file = this.file
        if (!file.exists()) {
            _cmfResult = null
            return _cmfResult
        }
        if (
            _cmf != null
        ) {
            val mt = file.lastModified()
            if (
                modifyTime?.let { it == mt } == true
            ) {
                if (!needsUpdate) {
                    return _cmfResult
                }
            }
        }

        _cmfResult = try {
            // The time is stored before construction, so even a failed open records it.
            modifyTime = file.lastModified()
            val cmf = CMFile(file, createProtectionStorage())
            Result.success(cmf)
        } catch (e: Exception) {
            Result.failure(e)
        }
        return _cmfResult
    }

    override fun getStartDate(): Long? {
        return cmf?.startDate
    }

    override fun getExpireDate(): Long? {
        return cmf?.expireDate
    }

    /**
     * Falls back to the bundled image only when reading the logo throws. A missing file yields a
     * Preview with a null image instead.
     */
    override fun loadLogo(width: Int, height: Int): Preview {
        try {
            return Preview(cmf?.logo, false)
        } catch (e: Exception) {

        }
        val size = BitmapSize(width, height)
        val res = CMTypes.shared.images.cmfRID
        val api = BitmapUtils.decodeSampled(ADE.getResources(), res, size)
        return Preview(api, true)
    }

    /**
     * A new storage is requested for every load, layer creation and unlock.
     */
    abstract fun createProtectionStorage(): ProtectionStorage

    abstract fun getInvalidState(reason: CMTypes.InvalidCmfType): State?

    abstract fun createDefaultPreview(width: Int, height: Int): Preview

    /**
     * Called after the file loads and before the layer is built.
     */
    abstract fun checkBeforeCreate()
    /**
     * Called before the observables are updated, possibly on the background thread.
     */
    abstract fun onUpdateGalleryInfo(galleryInfo: GalleryInfoModel?)
}
