/*
 * Iterates results of MapService.identify: nextMapServiceFeature pulls the next native feature
 * handle, checks its type id and wraps it in the matching subclass, while next converts that
 * wrapper to a FeatureType and disposes it. The identifiable and label point given at construction
 * are handed to each layer or cluster feature, and the label point also supplies this cursor's
 * spatial reference.
 */
package com.zenvozo.carrymap.sdk.map.service;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.detected.DetectResult;
import com.zenvozo.carrymap.sdk.detected.Detectable;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.identify.Identifiable;

/**
 * 地图服务特征指针类(光标),由 MapService 的 identify 方法查询返回
 */
public class MapServiceFeatureCursor extends RCNativeObject implements DetectResult {
	private final Identifiable identifiable;
	private final GeoPoint labelPoint;

	public MapServiceFeatureCursor(long handle, Identifiable identifiable, GeoPoint labelPoint) {
		        super(handle);
		        this.identifiable = identifiable;
		        this.labelPoint = labelPoint;
	}

	@Override
	public Detectable getDetectable() {
		return identifiable;
	}

	@Override
	public SpatialReference getSpatialReference() {
		return labelPoint.getSpatialReference();
	}

	/**
	 * @brief 获取下一条记录的FeatureType
	 */
	@Override
	public FeatureType next() {
		//查询下一条记录，并获取当前光标
		MapServiceFeature row = nextMapServiceFeature();

		//下一条数据为空时直接返回NULL
		if (null == row) {
			return null;
		}

		// The FeatureType is built before dispose releases the native feature, so callers of next
		// never hold the feature wrapper.
		FeatureType result = row.getIdentifyRow();
		row.dispose();
		return result;
	}

	public MapServiceFeature nextMapServiceFeature() {
		//获取下一个要素
		long handle = Native.MapServiceFeatureCursorNextFeature(getHandle());
		if (handle != 0) {
			//判断对象类型，返回具体类型
			switch (IMapServiceFeature.Type.valueOf(handle)) {
			case MAP_SERVICE_LAYER_FEATURE:
				try {
					// The cast yields a separate handle owned by the new wrapper; the finally
					// block releases the uncast handle whether or not construction succeeds.
					long handle2 = Native.ObjectCast(handle, IMapServiceFeature.Type.MAP_SERVICE_LAYER_FEATURE.id);
					return new MapServiceLayerFeature(handle2, identifiable, labelPoint);
				} finally {
					Native.ObjectRelease(handle);
				}

			case MAP_SERVICE_CLUSTER:
				try {
					long handle2 = Native.ObjectCast(handle, IMapServiceFeature.Type.MAP_SERVICE_CLUSTER.id);
					return new MapServiceClusterFeature(handle2, identifiable);
				} finally {
					Native.ObjectRelease(handle);
				}

			// MAP_SERVICE_FEATURE keeps the original handle, with no cast or release.
			default:
				return new MapServiceFeature(handle);
			}
		}

		return null;
	}
}
