package com.zenvozo.elitemapsdk

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageButton
import com.zenvozo.carrymap.sdk.view.map.MapView

/**
 * A button over the map: its image (imageFeedback while pressed) gives its size, and a click
 * runs the block given to setClick.
 */
open class ButtonControl(xPos: XConstraint.XPosition, yPos: YConstraint.YPosition) : ConstrainedControl(xPos, yPos) {

    class UIData(val image: Drawable, val imageFeedback: Drawable?)

    var uiData: UIData? = null
        set(value) {
            field = value
            value?.let { size = UISize(it.image.minimumWidth, it.image.minimumHeight) }
            (view as? ImageButton)?.let { applyData(it) }
        }

    private var click: (() -> Unit)? = null

    fun setClick(click: () -> Unit) {
        this.click = click
    }

    override fun prepare(parent: MapView): View {
        val button = ImageButton(parent.context)
        applyData(button)
        button.setOnClickListener { click?.invoke() }
        return button
    }

    private fun applyData(button: ImageButton) {
        val data = uiData ?: return
        button.background = buttonDrawable(data.image, data.imageFeedback)
    }
}

/** The image, or while pressed the feedback image when there is one. */
internal fun buttonDrawable(image: Drawable, imageFeedback: Drawable?): Drawable {
    if (imageFeedback == null) return image
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), imageFeedback)
        addState(intArrayOf(), image)
    }
}
