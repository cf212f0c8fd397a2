package com.zenvozo.cm_draw;

import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.cm_row.StoreRow;

/** An edit in progress, kept over a recreation of the map screen. */
public class FeatureRedactorState {

	final StoreRow storeRow;
	final Geometry geometry;
	final DrawingType drawingType;

	FeatureRedactorState(StoreRow storeRow, Geometry geometry, DrawingType drawingType) {
		this.storeRow = storeRow;
		this.geometry = geometry;
		this.drawingType = drawingType;
	}
}
