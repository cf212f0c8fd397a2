/*
 * setImage remembers the downloader and clears the view. It then loads the image on a background
 * thread at the holder's fixed size and posts the result back to the main thread. The image is
 * shown only if the holder still wants that same downloader. Subclasses supply the view and the
 * size.
 */
package com.zenvozo.carrymap.images.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.images.R
import com.zenvozo.carrymap.images.interactor.IImageDownloader
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread

/**
 * Shows one image, loaded off the main thread at the holder's size.
 */
abstract class ImageHolder(
    itemView: View,
    private val imageView: ImageView,
    private val width: Int,
    private val height: Int
) : RecyclerView.ViewHolder(itemView) {

    /**
     * The downloader asked for last, compared by identity when a load finishes.
     */
    private var downloader: IImageDownloader? = null

    fun setImage(downloader: IImageDownloader) {
        this.downloader = downloader
        // Cleared first, so a recycled holder does not show its previous image while the new one
        // loads.
        imageView.setImageDrawable(null)
        BackgroundThread.getInstance().post {
            val image = downloader.getImage(width, height)
            MainThread.getInstance().post {
                // A recycled holder may show another image by now.
                if (this.downloader === downloader) imageView.setImageDrawable(image)
            }
        }
    }

    /**
     * A thumbnail of the attachments strip.
     */
    class PreviewHolder private constructor(view: ImageView) : ImageHolder(
        view, view,
        ADE.getDimensionPixelSize(R.dimen.lst_image_item_width),
        ADE.getDimensionPixelSize(R.dimen.lst_image_item_height)
    ) {
        /**
         * Inflated without attaching, because the RecyclerView adds the view itself.
         */
        constructor(parent: ViewGroup) : this(
            LayoutInflater.from(parent.context).inflate(R.layout.lst_image_item, parent, false) as ImageView
        )
    }
}
