/*
 * A map button, anchored bottom-left, that forwards clicks with the current activity to the
 * presenter's onTrackControlClick. Its appearance lives in uiData: assigning it resizes the
 * control to the image's minimum size and, once prepare has built the ImageButton, restyles that
 * button too. The image is also kept in the shared trackInitImage, so a later instance starts with
 * the last image set rather than startTrackImage.
 */
package com.zenvozo.carrymap.track.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.track.TrackContract
import com.zenvozo.elitemapsdk.ConstrainedControl
import com.zenvozo.elitemapsdk.UISize
import com.zenvozo.elitemapsdk.XConstraint
import com.zenvozo.elitemapsdk.YConstraint

import java.io.Serializable
import java.lang.ref.WeakReference

open class TrackControl(private val wContext: WeakReference<AppCompatActivity>,
                   startTrackImage: Drawable,
                   private val mapViewID: Int,
                   wTrackPresenter: WeakReference<TrackContract.ITrackViewHandler>) : ConstrainedControl(XConstraint.XPosition.left, YConstraint.YPosition.bottom), TrackContract.ITrackView {

    companion object {
        /**
         * Shared by every instance; when it is non-null, it overrides startTrackImage at
         * construction.
         */
        var trackInitImage: Drawable? = null
    }

    class UIData(val image: Drawable?, val scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP) : Serializable

    var uiData: UIData = UIData(null)
        set(value) {

            field = value

            // With no image, the size becomes 0 x 0.
            size = UISize(value.image?.minimumWidth ?: 0, value.image?.minimumHeight ?: 0)
            // Until view holds an ImageButton, only the size changes here; prepare applies uiData
            // itself when it creates the button.
            getButton()?.let {
                applyButtonData(it, value)
            }
        }

    private var click: () -> Unit

    init {
        uiData = UIData(TrackControl.trackInitImage ?: startTrackImage)

        // Both references are read at click time, so if the activity or the presenter has been
        // collected, the click does nothing.
        click = {
            wContext.get()?.let {
                wTrackPresenter.get()?.onTrackControlClick(it)
            }
        }
    }

    fun getButton(): ImageButton? {
        return view as? ImageButton
    }

    override fun prepare(parent: MapView): View {
        val mapLocationButton = ImageButton(parent.context)
        applyButtonData(mapLocationButton, uiData)

        mapLocationButton.setOnClickListener { click() }

        return mapLocationButton
    }

    private fun applyButtonData(button: ImageButton, data: UIData) {
        button.scaleType = data.scaleType
        button.background = data.image
    }

    override val mapView: MapView get() {
        // Throws if the activity is gone or the id does not resolve to a MapView.
        return wContext.get()!!.findViewById(mapViewID) as MapView
    }

    /* track view
    */

    override fun trackViewGetContext(): AppCompatActivity? {
        return wContext.get()
    }

    override fun trackViewSetImage(drawable: Drawable?) {
        // Stored first, so controls created later start with this image.
        trackInitImage = drawable
        uiData = UIData(drawable)
    }
}
