/*
 * Base for named notifications whose name defaults to the subclass's simple name; send stores the
 * payload, then hands the instance to NotificationCenter.
 */
package com.zenvozo.broadcast

import java.io.Serializable

abstract class Notification<T : Serializable?> {
	var name : String
		internal set
	internal var _info : Serializable?  = null

	@Suppress("UNCHECKED_CAST")
	val info : T get() = _info as T

	init {
		name = this::class.java.simpleName
	}

	@JvmOverloads
	fun send(info : T, instantly : Boolean = false) {
		this._info = info
		NotificationCenter.sendNotification(this, instantly)
	}
}
