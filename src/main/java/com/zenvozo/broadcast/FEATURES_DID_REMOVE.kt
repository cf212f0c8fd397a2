/*
 * Notification carrying a layer source and a set of removed object ids, buildable from explicit
 * values, a map layer with ids, or one id.
 */
package com.zenvozo.broadcast

import com.zenvozo.carrymap.sdk.map.layer.MapLayer

import java.io.Serializable
import java.util.HashSet

class FEATURES_DID_REMOVE : Notification<FEATURES_DID_REMOVE.Info>() {
	class Info : Serializable {
		val source: String
		val oids: HashSet<Long>
		constructor(source: String, oids: HashSet<Long>) {
			this.source = source
			this.oids = oids
		}
		/**
		 * A null layer gives an empty source string, and null oids give an empty set.
		 */
		constructor(mapLayer: MapLayer?, oids: HashSet<Long>?) :
				this(mapLayer?.source ?: "", oids ?: hashSetOf())
		constructor(mapLayer: MapLayer?, oid: Long) :
				this(mapLayer, hashSetOf(oid))
	}
}
