/*
 * Wraps a native map service handle held by RCNativeObject, and each accessor passes getHandle()
 * to a Native call. Extents are returned in the service's own spatial reference, so
 * getInitialExtent and getFullExtent each build a fresh SpatialReference through
 * getSpatialReference. identify flattens its parameters into arrays for one native call. It wraps
 * the resulting handle in a MapServiceFeatureCursor that carries the identifiable and label point
 * used later to resolve features.
 */
package com.zenvozo.carrymap.sdk.map.service;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.SDK;
import com.zenvozo.carrymap.sdk.carto.Layer;
import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter;
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map service is an endpoint representing layer(s).
 */
public abstract class MapService extends RCNativeObject {
	protected MapService(long handle) {
		super(handle);
	}

	/**
	 * 获取服务名
	 * 
	 * @return 服务名
	 */
	public String getName() {
		return Native.MapServiceGetName(getHandle());
	}

	public String getDescription() {
		return Native.MapServiceGetDescription(getHandle());
	}

	/**
	 * Gets a value indicating whether it is a valid service.
	 * 
	 * @return Returns true if valid,and false if not.
	 */
	public boolean isValid() {
		// Any Exception raised by the native check is reported as an invalid service rather than
		// propagated.
		try {
			return Native.MapServiceIsValid(getHandle());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns {@link Envelope} representing the initial extent.
	 * 
	 * @return 初始范围
	 */
	public Envelope getInitialExtent() {
		return new Envelope(Native.MapServiceGetInitialExtent(getHandle()), getSpatialReference());
	}

	/**
	 * Returns {@link Envelope} representing the full extent.
	 * 
	 * @return 全局范围
	 */
	public Envelope getFullExtent() {
		return new Envelope(Native.MapServiceGetFullExtent(getHandle()), getSpatialReference());
	}

	/**
	 * Returns {@link UnitConverter.LinearUnits} representing the map units.
	 * 
	 * @return {@link UnitConverter.LinearUnits}
	 */
	public UnitConverter.LinearUnits getUnits() {
		// index starts at 0, so both a failing native call and a unit code at or past the enum's
		// length give the first LinearUnits value; e.g. with 5 constants, code 5 yields values[0].
		UnitConverter.LinearUnits[] values = UnitConverter.LinearUnits.values();
		int index = 0;
		int units;
		try {
			units = Native.MapServiceGetUnits(getHandle());
		} catch (Exception e) {
			return values[index];
		}
		// 超出枚举范围时使用第一个值
		if (units < values.length) {
			index = units;
		}
		return values[index];
	}

	/**
	 * 获取地图服务的空间参考
	 * 
	 * @return 空间参考
	 */
	public SpatialReference getSpatialReference() {
		return new SpatialReference(Native.MapServiceGetSpatialReference(getHandle()));
	}

	/**
	 * 根据指定参数识别地图服务
	 * 
	 * @param parameters
	 *            执行identifyquery需传递的参数{@link com.zenvozo.carrymap.sdk.map.service.MapServiceIdentifyParameters}
	 * @param topmostOnly
	 *            当多个访问的对象共享图形时，是否只识别topmost元素
	 * @param tc
	 *            指定访问取消接口
	 * @return 成功则返回{@code MapServiceFeatureCursor}，失败则返回null
	 */
	public MapServiceFeatureCursor identify(MapServiceIdentifyParameters parameters, boolean topmostOnly, TrackCancel tc) {
		GeoPoint mapPos = parameters.getMapPosition();	

		double planarScale = parameters.getPlanarScale();
		// Layer definitions alternate key and filter, e.g. two entries give [id0, filter0, id1,
		// filter1]; an empty map yields a zero-length array, not null.
		Object[] layerDefs = new Object[parameters.getLayerDefs().size() * 2];
		int i = 0;
		for (Map.Entry<Integer, QueryFilter> layerDef : parameters.getLayerDefs().entrySet()) {
			layerDefs[i++] = layerDef.getKey();
			layerDefs[i++] = layerDef.getValue();
		}
		// Holds the dynamic layer's sublayers, or stays empty when no dynamic layer is set, and is
		// passed to native code as an Object array.
		List<Layer> layers = new ArrayList<Layer>();
		DynamicMapLayer dynamicMapLayer = parameters.getDynamicLayer();
		if (dynamicMapLayer != null) {
			for (Layer layer : dynamicMapLayer.getLayers()) {
				layers.add(layer);
			}
		}

		// A null TrackCancel is sent as handle 0; the device density from SDK.getDensityDpi() is
		// passed alongside the requested width and height.
		long handle = Native.MapServiceIdentifyPosition(getHandle(), parameters.getGeometry().getHandle(), 
				parameters.getSpatialReference().getHandle(), mapPos.x, mapPos.y, planarScale, parameters.getWidth(), parameters.getHeight(), SDK.getDensityDpi(), 
				parameters.getTolerance(), parameters.isReturnGeometry(), parameters.getLayerIds(), layerDefs, layers.toArray(),  
				parameters.getIdentifyType(), topmostOnly, true, false, tc == null ? 0 : tc.getHandle(), null, null, 0, false, 0, new int[0]);

		// A zero handle means the native identify produced no cursor, and that is reported as
		// null.
		return handle != 0 ? new MapServiceFeatureCursor(handle, parameters.getIdentifiable(), parameters.getLabelPoint()) : null;
	}
}
