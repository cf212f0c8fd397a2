package com.zenvozo.carrymap.sdk.map.renderer

import com.zenvozo.carrymap.sdk.Native

import java.io.Serializable

/**
 * How the image service renderer handles tile requests.
 */
sealed class ImageRequestMode : Serializable {
    /**
     * A request times out after [timeoutMillis] milliseconds.
     */
    class TIMEOUT(val timeoutMillis: Int) : ImageRequestMode() {
        /**
         * The no-argument form uses a 100 ms timeout.
         */
        constructor() : this(100)
    }

    /**
     * A request never times out.
     */
    class IDLE : ImageRequestMode()

    //Ordinal value of the mode, as passed to the engine.
    val ordinal: Int
        get() {
            // These values must match the ones create() maps back: 0 is TIMEOUT, 1 is IDLE.
            return when (this) {
                is TIMEOUT -> 0
                is IDLE -> 1
            }
        }

    /**
     * Applies the mode to the given renderer.
     */
    fun setup(renderer: ImageServiceRenderer) {
        // The mode is always sent. A timeout is sent only for TIMEOUT, so IDLE leaves the engine's
        // stored timeout untouched.
        Native.ImageServiceRendererSetRequestMode(renderer.handle, ordinal)
        when (this) {
            is TIMEOUT -> Native.ImageServiceRendererSetTimeout(renderer.handle, this.timeoutMillis)
            else -> {
            }
        }
    }

    companion object {
        /**
         * Create a ImageRequestMode instance according to the engine object.
         */
        @JvmStatic
        fun create(renderer: ImageServiceRenderer): ImageRequestMode {
            // Any engine value other than 0 or 1 throws.
            return when (Native.ImageServiceRendererGetRequestMode(renderer.handle)) {
                0 -> TIMEOUT(Native.ImageServiceRendererGetTimeout(renderer.handle))
                1 -> IDLE()
                else -> throw Exception()
            }
        }
    }
}
