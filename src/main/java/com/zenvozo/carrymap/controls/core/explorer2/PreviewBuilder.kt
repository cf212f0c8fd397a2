package com.zenvozo.carrymap.controls.core.explorer2

import android.graphics.Bitmap
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.cache.Cache
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapSource
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.controls.core.explorer2.item.Item

/**
 * Loads the previews of library entries at one size. Real previews are kept in the cache under
 * the entry's source; an entry without one shows the default image.
 */
class PreviewBuilder(
    private val disposeHelper: DisposeHelper,
    private val cache: Cache<Bitmap>,
    private val size: BitmapSize
) {

    fun build(defaultImageId: Int, item: Item): BitmapSource {
        val key = size.clarifyKey(item.source.uid)
        val task = object : Task<Any?, Void, Bitmap>(disposeHelper) {
            override fun onBackground(vararg params: Any?): Bitmap? {
                cache.get(key)?.let { return it }
                val preview = item.loadPreview(size.width, size.height)
                val bitmap = preview?.bitmap
                if (bitmap != null) {
                    if (!preview.isThumbnail) cache.put(key, bitmap)
                    return bitmap
                }
                return BitmapUtils.decodeSampled(ADE.getResources(), defaultImageId, size)
            }
        }
        return BitmapSource(size.width, size.height, task)
    }
}
