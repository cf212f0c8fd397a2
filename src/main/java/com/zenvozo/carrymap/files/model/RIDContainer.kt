package com.zenvozo.carrymap.files.model

import android.graphics.drawable.Drawable

/**
 * Preview icons of attached files by their type, set by the application at start.
 */
class RIDContainer(
    val doc_preview: Drawable,
    val docx_preview: Drawable,
    val xls_preview: Drawable,
    val xlsx_preview: Drawable,
    val txt_gallery_image: Drawable,
    val pdf_preview: Drawable,
    val video_preview: Drawable,
    val audio_preview: Drawable,
    val attachment_file: Drawable
) {
    companion object {
        var shared: RIDContainer? = null
            private set

        @JvmStatic
        fun setShared(shared: RIDContainer?) {
            this.shared = shared
        }
    }
}
