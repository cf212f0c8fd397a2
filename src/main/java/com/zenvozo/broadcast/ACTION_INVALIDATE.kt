/*
 * Notification whose payload keeps an optional layer in a Keeper rather than serializing it, and
 * whose getter returns the Keeper's polled value only if it is Detectable.
 */
package com.zenvozo.broadcast

import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.detected.Detectable

import java.io.Serializable

class ACTION_INVALIDATE : Notification<ACTION_INVALIDATE.Info>() {
	class Info(layer: Detectable?) : Serializable {
		// 图层不直接序列化, 而是交给 Keeper 持有
		private val keeper: Keeper<*>? = if (layer != null) Keeper(layer) else null

		val layer: Detectable?
			get() = keeper?.poll() as? Detectable
	}
}
