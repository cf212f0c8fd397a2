/*
 * Describes per-brand app configuration: app name, optional settings, help page and deep links,
 * marker and my-location icon sets, and raw resources copied into local storage. ImagesSet maps
 * drawable names to bitmaps through SVGUtils, falling back to its default drawable, and derives
 * millimetre draw sizes from that default. Each Resource uses its OverrideRule to decide whether
 * its local copy is current, by checking either a stored version string or the file's existence.
 */
package com.zenvozo.cm_basic

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.ade.core.validation.validator.Result
import com.zenvozo.ade.core.validation.validator.Validator
import com.zenvozo.ade.ui.dialog.InfoDialog
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.util.SDKUtils

import java.io.File
import java.io.Serializable

import kotlin.math.max

interface IBrandData {

        data class Author(
                val title: String,
                val field: String?
        ) {

            class AuthorValidator : Validator<String> {
                override fun validate(data: String?): Result {
                    // Null or empty input is valid; otherwise every character must be a Latin or
                    // Cyrillic letter, a digit, an underscore, a hyphen, a dot, a parenthesis or
                    // whitespace.
                    return if (data.isNullOrEmpty() || "[_a-zA-Zа-яА-Я0-9\\-\\.\\(\\)\\s]+".toRegex().matches(data)) Result.valid() else Result.invalid()
                }
            }

            companion object {
                /**
                 * Joins base and author with an underscore, e.g. ("map", "team") gives "map_team";
                 * an empty author leaves base unchanged.
                 */
                fun getFileName(base: String, author: String): String {
                    if (author.isEmpty()) return base
                    return "${base}_$author"
                }
            }
        }

    /**
     * Returns null when the brand defines no deep links.
     */
    fun getDeeplinkSubpath(deeplink: Uri): Deeplinks.Subpath? {
        return deepLinks?.fetchSubpath(deeplink)
    }

    val appName: String

    val settings: Settings?
    val help: Help?
    val deepLinks: Deeplinks?
    val publicDirectoryName: String //имя папки для пользовательских данных

    val markerImages: ImagesSet
    val myLocationIcons: ImagesSet

    val resourcesToCopy: ResourcesToCopy
    val gpxCreatorName: String

    class Help(val url: String) {
        fun presentFrom(activity: BasicActivity<*>) {
            // On an error result, the message is shown in an InfoDialog; otherwise result.data is
            // the intent started from the activity.
            val result = AndroidUtils.openWebsite(url)
            if (result.isError)
                InfoDialog(activity).show(result.message)
            else
                activity.startActivity(result.data)
        }
    }

    data class ImagesSet(
        @JvmField val rids: List<Int>,
        @DrawableRes val defaultId: Int
    ) {

        fun getBitmap(key: String): Bitmap {
            // getIdentifier returns 0 for an unknown name, which falls back to defaultId.
            val id = ADE.getResources().getIdentifier(key, "drawable", ADE.getContext().packageName)
            val rid = if (id == 0) defaultId else id
            return SVGUtils.getBitmap(rid)
        }

        /**
         * Recomputed on each read from the default bitmap, and null if that bitmap is null. The
         * size is the larger pixel side converted to mm. For a wider-than-tall image, half the
         * width excess is subtracted from half that size, e.g. 100x60 px subtracts the mm of 20
         * px.
         */
        val drawData: DrawData? get() {
            return SVGUtils.getBitmap(defaultId)?.let { bitmap ->
                val widthPx = bitmap.width
                val heightPx = bitmap.height
                val sizePx = max(widthPx, heightPx)
                val sizeMm = SDKUtils.pxToMm(sizePx)
                // Integer division truncates, so 101x60 px also gives 20 px.
                val xOffsetMm = if (widthPx > heightPx) SDKUtils.pxToMm((widthPx - heightPx) / 2) else 0.0
                val rotationPointOffsetY = sizeMm / 2.0 - xOffsetMm
                DrawData(sizeMm, rotationPointOffsetY)
            }
        }

        data class DrawData(
            // сторона квадрата по большей стороне изображения, мм
            val size: Double,
            // смещение по y точки, соответствующей координатам
            val yOffset: Double
        )
    }

    sealed class OverrideRule {
        object NON_OVERRIDE : OverrideRule()
        class BY_VERSION(val version: String) : OverrideRule()
    }

    open class Resource(
        @RawRes
        val rid: Int,
        val fileName: String,
        val overrideRule: OverrideRule
    ) : Serializable {

        /**
         * Rebuilt on each access under AppDirectories.local.
         */
        val destFile: File
            get() = File(AppDirectories.local, fileName)

        /**
         * BY_VERSION compares the version stored in prefs under fileName; a missing entry reads as
         * "" and so matches only an empty version. NON_OVERRIDE only checks that destFile exists.
         */
        fun isLatest(prefs: SharedPreferences): Boolean {
            return when (overrideRule) {
                is OverrideRule.BY_VERSION -> prefs.getString(fileName, "") == overrideRule.version
                OverrideRule.NON_OVERRIDE -> destFile.exists()
            }
        }
    }

    class ResourcesToCopy(
        val defaultGPKG: DefaultGPKG,
        val resources: List<Resource>
    ) : Serializable {

        /**
         * Always NON_OVERRIDE, so it counts as current once its file exists.
         */
        abstract class DefaultGPKG(
            @RawRes
            rid: Int,
            fileName: String
        ) : Resource(rid, fileName, OverrideRule.NON_OVERRIDE) {
            //имена слоёв, в которые копировать данные
            abstract fun getLayerName(geometryType: Geometry.Type, isTrack: Boolean): String
        }
    }

    class Settings(
        val circularRuler: CircularRuler,
        val author: Author?,
        val deviceID: Boolean
    ) {
        data class CircularRuler(
            val defaultVisible: Boolean
        )
    }
}
