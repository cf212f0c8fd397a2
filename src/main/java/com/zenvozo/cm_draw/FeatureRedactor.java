package com.zenvozo.cm_draw;

import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.manager.draw.DrawManager;
import com.zenvozo.carrymap.sdk.map.manager.paint.PaintManager;
import com.zenvozo.cm_row.GeometryInput;
import com.zenvozo.cm_row.StoreRow;

/**
 * Edits the geometry of one feature (a new one or a stored one) on the map: points come from taps,
 * from the caller (GPS, coordinates) or, for freehand lines, from the finger; vertices can be dragged.
 * Saving hands the row with its finished geometry to the listener, undo discards the edit.
 */
public class FeatureRedactor implements DrawManager.Listener {

	private static final int FREEHAND_COLOR = 0xFFE53935;
	private static final double FREEHAND_WIDTH_MM = 0.8;

	private final DrawerProvider drawerProvider;
	private FeatureListener listener;
	private StoreRow storeRow;
	private Geometry geometry;
	private DrawingType drawingType = DrawingType.STRAIGHT_LINE;
	private boolean painting;

	public FeatureRedactor(DrawerProvider drawerProvider) {
		this.drawerProvider = drawerProvider;
		drawerProvider.getDrawManager().setListener(this);
	}

	public void setCreateFeatureListener(FeatureListener listener) {
		this.listener = listener;
	}

	public void removeListener() {
		listener = null;
		drawerProvider.getDrawManager().setListener(null);
	}

	public StoreRow getStoreRow() {
		return storeRow;
	}

	public boolean isEditMode() {
		return storeRow != null;
	}

	public boolean isDrawerStarted() {
		return drawerProvider.getDrawManager().isStarted();
	}

	public void startEdit(StoreRow row) {
		startEdit(row, DrawingType.STRAIGHT_LINE);
	}

	/** Starts from the row's geometry (a stored feature, a track) or from none. */
	public void startEdit(StoreRow row, DrawingType type) {
		stop();
		storeRow = row;
		Geometry start = row.getGeometry() != null ? row.getGeometry() : row.getInitialGeometry();
		geometry = start != null ? start.clone() : emptyGeometry(row);
		begin(type);
		if (listener != null)
			listener.onStartDraw();
	}

	/** Goes on with the edit for the row (its layer may have changed). */
	public void continueCreation(StoreRow row) {
		Geometry current = currentGeometry();
		endPainting();
		storeRow = row;
		geometry = current == null ? emptyGeometry(row) : current.castToProjection(row.getSpatialReference());
		begin(drawingType);
	}

	/** Adds the point (a point geometry takes it as its only point). */
	public void setPoint(GeoPoint point) {
		if (storeRow == null || point == null)
			return;
		geometry.addPoint(point);
		DrawManager drawManager = drawerProvider.getDrawManager();
		drawManager.setGeometry(geometry);
		drawManager.setPulsar(drawerProvider.getPulsar(), point);
		if (listener != null) {
			listener.onPointAdded(point, geometry);
			listener.onGeometryChanged(geometry, point);
		}
	}

	/** Starts the geometry over, drawn the given way. */
	public void resetGeometry(DrawingType type) {
		if (storeRow == null)
			return;
		endPainting();
		geometry = emptyGeometry(storeRow);
		drawerProvider.getDrawManager().setPulsar(drawerProvider.getPulsar(), null);
		begin(type);
		if (listener != null)
			listener.onGeometryChanged(geometry, null);
	}

	/** Redraws the edited feature (its symbol follows the row's field values). */
	public void invalidateEditingLayer() {
		if (storeRow != null)
			drawerProvider.getDrawManager().start(geometry, storeRow.getSymbol());
	}

	/** Whether the geometry drawn so far makes a feature of the type. */
	public boolean checkGeometry(Geometry.Type type) {
		Geometry g = currentGeometry();
		if (g == null || g.isEmpty())
			return false;
		int count = g.getPointCount();
		switch (type) {
			case POLYLINE:
				return count >= 2;
			case POLYGON:
				return count >= 3;
			default:
				return count >= 1;
		}
	}

	/** Ends the edit: the row takes the geometry and goes to the listener to be stored. */
	public void saveFeature(StoreRow row) {
		Geometry g = currentGeometry();
		if (g != null)
			row.applyGeometry(new GeometryInput.FINISH(g));
		stop();
		if (listener != null)
			listener.onStopDraw(false, row);
	}

	/** Discards the edit. */
	public void undoFeature() {
		if (storeRow == null)
			return;
		stop();
		if (listener != null) {
			listener.onUndoFeature();
			listener.onStopDraw(true, null);
		}
	}

	public FeatureRedactorState getState() {
		return storeRow == null ? null : new FeatureRedactorState(storeRow, currentGeometry(), drawingType);
	}

	public void restoreState(FeatureRedactorState state) {
		stop();
		storeRow = state.storeRow;
		geometry = state.geometry != null ? state.geometry : emptyGeometry(state.storeRow);
		begin(state.drawingType);
	}

	@Override
	public void onMapClick(GeoPoint point) {
		if (storeRow != null && !painting)
			setPoint(point);
	}

	@Override
	public void onVertexMove(int index, GeoPoint point, boolean finished) {
		if (storeRow == null)
			return;
		geometry.setPoint(index, point);
		drawerProvider.getDrawManager().setGeometry(geometry);
		if (finished && listener != null)
			listener.onGeometryChanged(geometry, point);
	}

	private static Geometry emptyGeometry(StoreRow row) {
		return new Geometry(row.getGeometryType(), row.getHasZs(), false, row.getSpatialReference());
	}

	/** Shows the geometry; freehand lines and polygons are painted with the finger. */
	private void begin(DrawingType type) {
		drawingType = type;
		drawerProvider.getDrawManager().start(geometry, storeRow.getSymbol());
		Geometry.Type geometryType = storeRow.getGeometryType();
		painting = type == DrawingType.FREEHAND
				&& (geometryType == Geometry.Type.POLYLINE || geometryType == Geometry.Type.POLYGON);
		if (painting)
			drawerProvider.getPaintManager().freehandStart(FREEHAND_COLOR, FREEHAND_WIDTH_MM,
					geometryType == Geometry.Type.POLYGON, 0);
	}

	/** The geometry with what was painted so far added to it; painting goes on. */
	private Geometry currentGeometry() {
		if (painting && storeRow != null) {
			PaintManager paintManager = drawerProvider.getPaintManager();
			Geometry painted = paintManager.freehandEnd();
			if (painted != null) {
				geometry.addPoints(painted.castToProjection(geometry.getSpatialReference()).getPoints());
				drawerProvider.getDrawManager().setGeometry(geometry);
				if (listener != null)
					listener.onGeometryChanged(geometry, null);
			}
			paintManager.freehandStart(FREEHAND_COLOR, FREEHAND_WIDTH_MM,
					storeRow.getGeometryType() == Geometry.Type.POLYGON, 0);
		}
		return geometry;
	}

	private void endPainting() {
		if (painting)
			drawerProvider.getPaintManager().freehandEnd();
		painting = false;
	}

	private void stop() {
		endPainting();
		DrawManager drawManager = drawerProvider.getDrawManager();
		drawManager.stop();
		drawManager.setPulsar(drawerProvider.getPulsar(), null);
		storeRow = null;
		geometry = null;
	}
}
