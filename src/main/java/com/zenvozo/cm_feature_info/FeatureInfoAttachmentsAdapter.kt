/*
 * Shows attachment previews in a horizontal list of image holders, handing each holder its item's
 * image downloader and sending taps to a weakly held handler. The first item gets no left margin
 * and every later one gets the image-item spacing, so the row starts flush with its container.
 */
package com.zenvozo.cm_feature_info

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.images.view.ImageHolder
import java.lang.ref.WeakReference

class FeatureInfoAttachmentsAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<ImageHolder>() {

    var data = emptyList<ImageItem>()
    /**
     * Held weakly so the adapter does not keep the handler alive; once it is collected, taps are
     * dropped.
     */
    var handler: WeakReference<IFeatureInfoViewHandler>? = null

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder = ImageHolder.PreviewHolder(parent)

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        val item = data[position]
        holder.setImage(item.imageDownloader)
        holder.itemView.setOnClickListener {
            handler?.get()?.featureInfoViewAttachmentsItemDidClick(item)
        }

        val lp = holder.itemView.layoutParams as RecyclerView.LayoutParams
        // Both branches set the margin because holders are recycled, so a holder that moves to
        // position 0 must lose its old spacing.
        if (position == 0)
            lp.leftMargin = 0
        else
            lp.leftMargin = ADE.getDimensionPixelSize(com.zenvozo.carrymap.images.R.dimen.lst_image_item_margin)
        holder.itemView.layoutParams = lp
    }
}
