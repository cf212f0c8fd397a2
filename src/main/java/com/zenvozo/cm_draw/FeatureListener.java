/*
 * Callback interface for a drawing session: start, geometry changes, added points, stop with a
 * saved flag and row, and undo.
 */
package com.zenvozo.cm_draw;

import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.cm_row.StoreRow;

@SuppressWarnings("unused")
public interface FeatureListener {

	void onStartDraw();
	
	void onGeometryChanged(Geometry geom, GeoPoint location);

	void onPointAdded(GeoPoint mapPoint, Geometry geom);
	
	void onStopDraw(boolean saved, StoreRow row);
	
	void onUndoFeature();
	
}
