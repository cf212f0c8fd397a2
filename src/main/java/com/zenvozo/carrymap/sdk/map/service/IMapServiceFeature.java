/*
 * Maps native object type ids to feature kinds; Type.valueOf(long) reads a native handle's type id
 * and returns the first constant whose id matches, throwing RuntimeException otherwise.
 */
package com.zenvozo.carrymap.sdk.map.service;

import com.zenvozo.carrymap.sdk.Native;

/**
 * Defines 地图服务feature的各种类型
 */
public interface IMapServiceFeature {
	enum Type {
		MAP_SERVICE_FEATURE(40002),
		MAP_SERVICE_LAYER_FEATURE(40004),		
		MAP_SERVICE_CLUSTER(40014);

		Type(int id) {
			this.id = id;
		}

		static public Type valueOf(long nativeHandle) {
			int id = Native.ObjectGetTypeID(nativeHandle);
			for (Type t : Type.values()) {
				if (t.id == id) {
					return t;
				}
			}

			throw new RuntimeException("Uknown value format");
		}

		final public int id;
	}
}
