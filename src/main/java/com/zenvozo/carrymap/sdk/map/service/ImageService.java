package com.zenvozo.carrymap.sdk.map.service;

import android.graphics.Bitmap;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

import java.util.HashMap;
import java.util.Map;

/**
 * For services that render images.
 */
public abstract class ImageService extends MapService {
	protected ImageService(long nativeHandle) {
		super(nativeHandle);
	}

	/**
	 * 根据指定参数获取地图服务图片
	 * 
	 * @param envelope
	 *            The geographic extent on which ImageService should return the image.
	 * @param spatialReference
	 *            The spatial reference of the request extent.
	 * @param canvasWidth
	 *            The width of the image returned by the server, in pixels.
	 * @param canvasHeight
	 *            The height of the image returned by the server, in pixels.
	 * @param dpi
	 *            The DPI of the requested image.
	 * @param layerIds
	 *            An array of layer ids to be displayed at map service.<br>
	 *            You can get layer id from {@link com.zenvozo.carrymap.sdk.carto.Layer#getId() }.
	 * @param whereClauses
	 *            A map which keys=layer id, and values=where clause for the layer.  The filter parameters allow you to filter features to be displayed within a
	 *            layer based on attribute values.
	 * @param displayFields
	 *            对应layerIds的字段,用于指定要发到客户端的字段，形式如：<br>
	 *            layerIds=[1,2,4], displayFields = new Object[]{null, new String[]{"id", "name"}, new String[]{"shape", "id"}}<br>
	 *            displayFields中的元组数量要与前面layerIds中的相等。<br>
	 * 
	 * @return 地图图片{@code Bitmap}
	 */
	public Bitmap requestImage(Envelope envelope, SpatialReference spatialReference, int canvasWidth, int canvasHeight, int dpi,
			int[] layerIds, HashMap<Integer, String> whereClauses, Object[] displayFields, TrackCancel tc) {
		// layer id 与其过滤条件交替排列
		Object[] layerIdsObj = new Object[whereClauses.size() * 2];
		// Even slots hold a layer id key of whereClauses and odd slots a QueryFilter built from
		// that key's where clause. For example, two where clauses give [id0, filter0, id1, filter1].
		int i = 0;
		for (Map.Entry<Integer, String> whereClause : whereClauses.entrySet()) {
			layerIdsObj[i++] = whereClause.getKey();
			QueryFilter query = new QueryFilter();
			query.setWhereClause(new WhereClause(whereClause.getValue()));
			layerIdsObj[i++] = query;
		}

		// tc is dereferenced without a null check, so a TrackCancel must be supplied here, unlike
		// in identify.
		return (Bitmap) Native.ImageServiceRequestImage(getHandle(), envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax(),
				spatialReference.getHandle(), canvasWidth, canvasHeight, dpi, layerIds, layerIdsObj, displayFields, tc.getHandle(), null, null, 0);
	}

	/**
	 * Create the tiled map service based on current map service.<br>
	 * You can call {@link com.zenvozo.carrymap.sdk.map.service.ToTileServiceParameters} to set parameters to create tile map service.
	 * 
	 * @param parameters
	 *            A set of parameters used for creating a tiled map service.
	 * @return If successful return {@link com.zenvozo.carrymap.sdk.map.service.TileService} if fail return null.
	 */
	public TileService toTileService(ToTileServiceParameters parameters) {

		// Without an explicit origin, tiling starts at the full extent's top-left corner (xmin,
		// ymax) in the service's spatial reference.
		GeoPoint origin = parameters.getOrigin();
		if (origin == null) {
			origin = new GeoPoint(getFullExtent().getXMin(), getFullExtent().getYMax(), getSpatialReference());
		}

		// An empty layer id list is passed as null rather than as an empty array.
		int[] layerIds = null;
		if (parameters.getLayerIds().size() != 0) {
			layerIds = new int[parameters.getLayerIds().size()];
			for (int i = 0; i < parameters.getLayerIds().size(); i++) {
				layerIds[i] = parameters.getLayerIds().get(i);
			}
		}

		// Layer definitions are flattened into alternating key/value pairs, e.g. {3: f} becomes
		// [3, f]. An empty map is passed as null.
		Object[] layerDefs = null;
		if (parameters.getLayerDefs().size() != 0) {
			layerDefs = new Object[parameters.getLayerDefs().size() * 2];
			int i = 0;
			for (Map.Entry<Integer, QueryFilter> layerDef : parameters.getLayerDefs().entrySet()) {
				layerDefs[i++] = layerDef.getKey();
				layerDefs[i++] = layerDef.getValue();
			}
		}

		double[] scales = new double[parameters.getScales().size()];
		for (int i = 0; i < scales.length; i++) {
			scales[i] = parameters.getScales().get(i);
		}

		long handle = 0;
		// Resolutions are sent only when their count equals the scale count. Any mismatch,
		// including an empty resolution list with nonempty scales, uses the scales-only call
		// instead.
		if (parameters.getResolutions().size() != parameters.getScales().size()) {
			handle = Native.ImageServiceToTileService4(getHandle(), origin.getSpatialReference().getHandle(), origin.x, origin.y, parameters.getDpi(),
					parameters.getTileSize(), scales, layerIds, layerDefs, parameters.isCompress());
		} else {
			double[] resolutions = new double[parameters.getResolutions().size()];
			for (int i = 0; i < resolutions.length; i++) {
				resolutions[i] = parameters.getResolutions().get(i);
			}

			handle = Native.ImageServiceToTileService5(getHandle(), origin.getSpatialReference().getHandle(), origin.x, origin.y, parameters.getDpi(),
					parameters.getTileSize(), scales, resolutions, layerIds, layerDefs, parameters.isCompress());
		}
		// A zero native handle means creation failed and is returned as null.
		return handle == 0 ? null : new TileService(handle);
	}

	/**
	 * Create the tiled map service with default parameters.
	 * 
	 * @return If successful return {@link com.zenvozo.carrymap.sdk.map.service.TileService} if fail return null.
	 */
	public TileService toTileService() {
		return toTileService(new ToTileServiceParameters());
	}
}
