// Stand-in for the map engine's paint manager: painting on the map with a finger (graphic notes): a freehand
// line, or an arrow from where the finger goes down to where it lifts; the result comes back as a geometry in
// the map's spatial reference.
package com.zenvozo.carrymap.sdk.map.manager.paint;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.map.renderer.ArrowRendererStyle;
import com.zenvozo.carrymap.sdk.util.SDKUtils;
import com.zenvozo.carrymap.sdk.view.map.MapView;

import java.util.ArrayList;
import java.util.List;

public class PaintManager {
    private enum Mode {NONE, FREEHAND, ARROW}

    private final MapView mapView;
    private Mode mode = Mode.NONE;
    private int color;
    private double widthInMM;
    private boolean closed;
    private int lineStyle;
    private ArrowRendererStyle arrowStyle = new ArrowRendererStyle(0xFFE53935, 2);
    /** The painted points, in device pixels of the map. */
    private final List<PointF> points = new ArrayList<>();

    public PaintManager(MapView mapView) {
        this.mapView = mapView;
    }

    /** Starts a freehand line (closed: a polygon) of the color and width; lineStyle 0 solid, else dashed. */
    public void freehandStart(int color, double widthInMM, boolean closed, int lineStyle) {
        start(Mode.FREEHAND);
        this.closed = closed;
        freehandSetStyle(color, widthInMM, lineStyle);
    }

    public void freehandSetStyle(int color, double widthInMM, int lineStyle) {
        this.color = color;
        this.widthInMM = widthInMM;
        this.lineStyle = lineStyle;
        mapView.invalidateMap();
    }

    /** The painted line in the map's spatial reference, or null when nothing was painted. */
    public Geometry freehandEnd() {
        Geometry geometry = points.size() < 2 ? null
                : toMap(points, closed ? Geometry.Type.POLYGON : Geometry.Type.POLYLINE);
        start(Mode.NONE);
        return geometry;
    }

    public void arrowStart() {
        start(Mode.ARROW);
    }

    public void arrowSetStyle(ArrowRendererStyle style) {
        arrowStyle = style;
        mapView.invalidateMap();
    }

    /** The painted arrow as a polygon in the map's spatial reference, or null when nothing was painted. */
    public Geometry arrowEnd() {
        List<PointF> outline = arrowOutline();
        Geometry geometry = outline == null ? null : toMap(outline, Geometry.Type.POLYGON);
        start(Mode.NONE);
        return geometry;
    }

    private void start(Mode mode) {
        this.mode = mode;
        points.clear();
        mapView.invalidateMap();
    }

    /** Takes the touch while painting (the map view asks first). */
    public boolean onTouch(MotionEvent event, float offsetY) {
        if (mode == Mode.NONE)
            return false;
        PointF p = new PointF(event.getX(), event.getY() - offsetY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                points.clear();
                points.add(p);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mode == Mode.ARROW && points.size() > 1)
                    points.set(1, p);
                else
                    points.add(p);
                break;
            default:
                return true;
        }
        mapView.invalidateMap();
        return true;
    }

    private float px(double mm) {
        return SDKUtils.mmToPx(mm);
    }

    /** The arrow from the first point to the last: a shaft of its width and a head three widths long. */
    private List<PointF> arrowOutline() {
        if (points.size() < 2)
            return null;
        PointF a = points.get(0), b = points.get(points.size() - 1);
        float dx = b.x - a.x, dy = b.y - a.y, length = (float) Math.hypot(dx, dy);
        if (length < 1)
            return null;
        float w = Math.max(1, px(arrowStyle.getWidthInMM())), head = Math.min(length, 3 * w);
        float ux = dx / length, uy = dy / length, nx = -uy, ny = ux;
        float bx = b.x - ux * head, by = b.y - uy * head;
        List<PointF> outline = new ArrayList<>();
        outline.add(new PointF(a.x + nx * w / 2, a.y + ny * w / 2));
        outline.add(new PointF(bx + nx * w / 2, by + ny * w / 2));
        outline.add(new PointF(bx + nx * w * 1.5f, by + ny * w * 1.5f));
        outline.add(new PointF(b.x, b.y));
        outline.add(new PointF(bx - nx * w * 1.5f, by - ny * w * 1.5f));
        outline.add(new PointF(bx - nx * w / 2, by - ny * w / 2));
        outline.add(new PointF(a.x - nx * w / 2, a.y - ny * w / 2));
        return outline;
    }

    private Geometry toMap(List<PointF> devicePoints, Geometry.Type type) {
        MapState state = mapView.getMapStateOrNull();
        if (state == null)
            return null;
        Geometry geometry = new Geometry(type, false, false, state.getSpatialReference());
        for (PointF p : devicePoints) {
            GeoPoint point = state.deviceToMap(p);
            geometry.addPoint(point);
        }
        if (type == Geometry.Type.POLYGON)
            geometry.close();
        return geometry;
    }

    /** Draws what is being painted (the map view calls this). */
    public void draw(Canvas canvas) {
        if (mode == Mode.NONE || points.isEmpty())
            return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        if (mode == Mode.FREEHAND) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(1, px(widthInMM)));
            if (lineStyle != 0)
                paint.setPathEffect(new DashPathEffect(new float[]{3 * paint.getStrokeWidth(), 2 * paint.getStrokeWidth()}, 0));
            path.moveTo(points.get(0).x, points.get(0).y);
            for (PointF p : points)
                path.lineTo(p.x, p.y);
            canvas.drawPath(path, paint);
            return;
        }
        List<PointF> outline = arrowOutline();
        if (outline == null)
            return;
        path.moveTo(outline.get(0).x, outline.get(0).y);
        for (PointF p : outline)
            path.lineTo(p.x, p.y);
        path.close();
        paint.setColor(arrowStyle.getColor());
        canvas.drawPath(path, paint);
        if (arrowStyle.getOutlineWidthInMM() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(arrowStyle.getOutlineColor());
            paint.setStrokeWidth(px(arrowStyle.getOutlineWidthInMM()));
            canvas.drawPath(path, paint);
        }
    }
}
