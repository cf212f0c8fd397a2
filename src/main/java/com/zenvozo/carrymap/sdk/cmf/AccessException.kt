/*
 * I/O exception carrying one access-denial reason, with each reason ranked by its order.
 */
package com.zenvozo.carrymap.sdk.cmf

import java.io.IOException

class AccessException(val reason: Reason) : IOException() {
	enum class Reason(val order: Int) {
		START_DATE(0),
		EXPIRED_DATE(1),
		INVALID_DEVICE_ID(2),
		INVALID_PASSWORD(3),
		INVALID_KEY(4)
	}
}
