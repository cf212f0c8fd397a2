/*
 * Represents one layer-level identify result and converts it into a FeatureType. Without an
 * Identifiable, getIdentifyRow decides by whether an object id exists. With one, it searches the
 * Identifiable's layers, including nested group layers, for this feature's layer id and returns
 * null if it is absent. Otherwise it builds an IdentifyRow with a label-point distance for feature
 * layers, or a RasterFeature for other layers. The label point also backs getSpatialReference when
 * the native reference is null.
 */
package com.zenvozo.carrymap.sdk.map.service;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.GroupLayer;
import com.zenvozo.carrymap.sdk.carto.Layer;
import com.zenvozo.carrymap.sdk.carto.Layers;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.geometry.TopologicalData;
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator;
import com.zenvozo.carrymap.sdk.identify.Identifiable;
import com.zenvozo.carrymap.sdk.identify.IdentifyRow;

import java.util.Map;

/**
 * 地图服务图层特征对象
 */
public class MapServiceLayerFeature extends MapServiceFeature {
	private final Identifiable identifiable;
	private final GeoPoint labelPoint;

	public MapServiceLayerFeature(long handle, Identifiable identifiable, GeoPoint labelPoint) {
		super(handle);
		this.identifiable = identifiable;
		this.labelPoint = labelPoint;
	}

	/**
	 * 获取特征的图层ID
	 */
	public int getLayerId() {
		return Native.MapServiceLayerFeatureGetLayerId(getHandle());
	}

	/**
	 * Get the name of the layer of this feature.
	 */
	public String getLayerName() {
		return Native.MapServiceLayerFeatureGetLayerName(getHandle());
	}

	/**
	 * Get the name of this feature.
	 */
	public String getName() {
		return Native.MapServiceLayerFeatureGetName(getHandle());
	}

	/**
	 * Get the field name of this display field that contains the display value.
	 */
	public String getDisplayFieldName() {
		return Native.MapServiceLayerFeatureGetDisplayFieldName(getHandle());
	}

	/**
	 * Get the instance of {@link FeatureType}.
	 */
	@Override
	public FeatureType getIdentifyRow() {
		int layerId = this.getLayerId();
		String layerName = this.getLayerName();
		Map<String, Object> fields = this.getAttributes();

		// 如果为空，简单返回要素的属性
		Identifiable sourceIdentify = this.identifiable;
		// Here a non-null oid gives the feature-layer form with no IdentifyRow, and a null oid
		// falls back to the raster form.
		if (null == sourceIdentify) {
			Long oid = this.getOid();
			if (null != oid) {
				return new FeatureType.FROM_FEATURE_LAYER(null, fields, oid, layerId, layerName);
			}
			else {
				return new FeatureType.FROM_RASTER_LAYER(new RasterFeature(this.getLayerName(), layerId, fields), fields);
			}
		}

		// 尝试在指定的图层集合中查找图层
		Layer layer = this.findLayer(sourceIdentify.getLayers(), layerId);
		if (layer == null) {
			return null;
		}
		
		// 计算标签点与要素几何之间的距离
		GeoPoint point = this.labelPoint;
		// 得到对应的几何特征
		Geometry geo = this.getGeometry();
		// 计算距离
		TopologicalData distance = null;
		// distance stays null when the feature has no geometry or its geometry lacks a spatial
		// reference, and IdentifyRow then receives null.
		if ((geo != null) && (geo.getSpatialReference() != null)) {
			distance = TopologicalOperator.distance(point, geo);
		}
		
		// 要素图层返回要素行，其他图层按栅格要素返回
		if (layer instanceof FeatureLayer) {
			FeatureLayer featureLayer = (FeatureLayer) layer;
			IdentifyRow identifyRow = new IdentifyRow(this, featureLayer, distance);
			return new FeatureType.FROM_FEATURE_LAYER(identifyRow, fields, identifyRow.getOid(), layerId, layerName);
		}
		else {
			return new FeatureType.FROM_RASTER_LAYER(new RasterFeature(this.getLayerName(), layerId, fields), fields);
		}
	}

	/**
	 * Depth-first search that checks each layer's own id before descending into a group layer, so
	 * the first match in iteration order wins; e.g. for [A(1), G(2){B(3)}] and id 3, A and G fail,
	 * then recursion into G returns B. A null collection returns null.
	 */
	private Layer findLayer(Layers layers, int id) {
		if (layers == null)
			return null;

		for (Layer layer : layers) {
			if (layer.getId() == id) {
				return layer;
			}

			if (layer instanceof GroupLayer) {
				GroupLayer g = (GroupLayer) layer;
				Layer l = findLayer(g.getLayers(), id);
				if (l != null) {
					return l;
				}
			}
		}

		return null;
	}

	public Identifiable getIdentifiable() {
		return identifiable;
	}

	public GeoPoint getLabelPoint() {
		return labelPoint;
	}

	@Override
	public SpatialReference getSpatialReference() {
		// The native reference wins; the label point's reference is used only when it is null.
		SpatialReference spatialReference = super.getSpatialReference();
		if (null == spatialReference) {
			spatialReference = this.labelPoint.getSpatialReference();
		}

		return spatialReference;
	}
}
