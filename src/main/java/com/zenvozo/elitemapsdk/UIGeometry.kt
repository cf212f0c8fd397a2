package com.zenvozo.elitemapsdk

/** A point in pixels of the control layout, y downwards. */
data class UIPoint(var x: Int, var y: Int)

data class UISize(val width: Int, val height: Int) {
    companion object {
        val zero = UISize(0, 0)
    }
}

/** The rectangle from min (top left) to max (bottom right) in pixels. */
data class UIEnvelope(var min: UIPoint, var max: UIPoint) {

    /** True when the two overlap; rectangles that only touch do not. */
    fun intersects(other: UIEnvelope): Boolean =
        min.x < other.max.x && other.min.x < max.x && min.y < other.max.y && other.min.y < max.y
}
