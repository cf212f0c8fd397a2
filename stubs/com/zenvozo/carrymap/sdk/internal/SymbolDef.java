// Part of the map engine stand-in: the engine object behind a display Symbol handle (its kind and settings;
// sizes in millimetres), and its simple drawing on an android Canvas at device coordinates.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zenvozo.carrymap.sdk.drawing.FontDef;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class SymbolDef implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Kinds, in the order of Symbol.Type. */
    public static final int SIMPLE_MARKER = 0, PICTURE_MARKER = 1, ARROW_MARKER = 2, SIMPLE_LINE = 3,
            SIMPLE_FILL = 4, MULTI_LAYER = 5, TEXT = 6;
    /** Geometry kinds, in the order of Geometry.Type. */
    public static final int POINT = 1, MULTIPOINT = 2, POLYLINE = 3, POLYGON = 4;
    /** Marker styles (SimpleMarkerSymbol.Style), line styles (SimpleLineSymbol.Style), fill styles. */
    public static final int CIRCLE = 0, SQUARE = 1, CROSS = 2, X = 3, DIAMOND = 4, TRIANGLE = 5, HEXAGON = 6,
            STAR = 7, LINE = 8, SIMPLE_ARROW = 9, SIMPLE_CROSS = 10, SIMPLE_X = 11, ARROW = 12;
    public static final int LINE_SOLID = 0, LINE_DASH = 1, LINE_DOT = 2, LINE_DASH_DOT = 3, LINE_NULL = 4;
    public static final int FILL_SOLID = 0, FILL_NULL = 1;

    public final int kind;
    public int color = 0xFF000000;
    /** Marker size, picture width, arrow length, text size. */
    public double size;
    /** Line width, picture height, arrow width. */
    public double width;
    public int style;
    public int cap, join;
    public double xOffset, yOffset, angle, haloSize;
    public boolean ignoreRotation;
    public SymbolDef fill, outline;
    public final ArrayList<SymbolDef> layers = new ArrayList<>();
    public FontDef font;
    /** The text a text symbol writes into a polygon (a text note); null for labels. */
    public String text;
    private byte[] picture;
    private transient Bitmap bitmap;
    private transient long handle;

    public SymbolDef(int kind) {
        this.kind = kind;
    }

    /** A handle to this object that doesn't keep it alive (Symbol wrappers hold it). */
    public synchronized long weakHandle() {
        if (handle == 0 || Handles.get(handle) != this)
            handle = Handles.putWeak(this);
        return handle;
    }

    public static SymbolDef of(long handle) {
        return Handles.get(handle, SymbolDef.class);
    }

    public SymbolDef copy() {
        SymbolDef c = new SymbolDef(kind);
        c.color = color;
        c.size = size;
        c.width = width;
        c.style = style;
        c.cap = cap;
        c.join = join;
        c.xOffset = xOffset;
        c.yOffset = yOffset;
        c.angle = angle;
        c.haloSize = haloSize;
        c.ignoreRotation = ignoreRotation;
        c.fill = fill == null ? null : fill.copy();
        c.outline = outline == null ? null : outline.copy();
        for (SymbolDef layer : layers)
            c.layers.add(layer.copy());
        if (font != null) {
            c.font = new FontDef();
            c.font.setColor(font.getColor());
            c.font.setBgColor(font.getBgColor());
        }
        c.picture = picture;
        c.bitmap = bitmap;
        c.text = text;
        return c;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap == null) {
            picture = null;
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        picture = png.toByteArray();
    }

    public Bitmap getBitmap() {
        if (bitmap == null && picture != null)
            bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        return bitmap;
    }

    // ---- drawing

    /**
     * Draws the symbol for a geometry given in device pixels: parts of x, y pairs. Markers go on every point
     * (vertices of lines and rings), lines along lines and rings, fills inside polygons.
     * @param pxPerMm device pixels per millimetre
     * @param mapRotation the map's rotation in degrees, as DisplayTransformation.getRotation() (markers turn with it
     *                    unless they ignore rotation)
     */
    public void draw(Canvas canvas, int geometryType, float[][] parts, float pxPerMm, float mapRotation) {
        switch (kind) {
            case MULTI_LAYER:
                for (SymbolDef layer : layers)
                    layer.draw(canvas, geometryType, parts, pxPerMm, mapRotation);
                break;
            case SIMPLE_LINE:
                if (geometryType == POLYLINE || geometryType == POLYGON)
                    canvas.drawPath(path(parts, geometryType == POLYGON), linePaint(pxPerMm));
                break;
            case SIMPLE_FILL:
                if (geometryType != POLYGON)
                    break;
                Path path = path(parts, true);
                path.setFillType(Path.FillType.EVEN_ODD);
                if (style != FILL_NULL)
                    canvas.drawPath(path, fillPaint(color));
                if (outline != null)
                    outline.draw(canvas, geometryType, parts, pxPerMm, mapRotation);
                break;
            case TEXT:
                if (geometryType == POLYGON && text != null && parts.length > 0 && parts[0].length >= 8)
                    drawTextInBox(canvas, parts[0]);
                break;
            default:
                for (float[] part : parts) {
                    int n = part.length / 2;
                    if (geometryType == POLYGON && n > 1 && part[0] == part[2 * n - 2] && part[1] == part[2 * n - 1])
                        n--;
                    for (int i = 0; i < n; i++)
                        drawMarker(canvas, part[2 * i], part[2 * i + 1], pxPerMm, mapRotation);
                }
        }
    }

    /** Draws the symbol for a shape whose coordinates are device pixels (see Draw.toDevice). */
    public void draw(Canvas canvas, Shape deviceShape, float pxPerMm, float mapRotation) {
        float[][] parts = new float[deviceShape.parts.size()][];
        for (int i = 0; i < parts.length; i++) {
            ArrayList<double[]> part = deviceShape.parts.get(i);
            parts[i] = new float[part.size() * 2];
            for (int k = 0; k < part.size(); k++) {
                parts[i][2 * k] = (float) part.get(k)[0];
                parts[i][2 * k + 1] = (float) part.get(k)[1];
            }
        }
        draw(canvas, deviceShape.type, parts, pxPerMm, mapRotation);
    }

    /**
     * Writes the text into the box of the polygon's first four corners (top-left, top-right, bottom-right,
     * bottom-left), turned with the box and as large as the box holds it.
     */
    private void drawTextInBox(Canvas canvas, float[] box) {
        float w = (float) Math.hypot(box[2] - box[0], box[3] - box[1]);
        float h = (float) Math.hypot(box[6] - box[0], box[7] - box[1]);
        String[] lines = text.split("\n");
        if (w < 1 || h < 1 || text.trim().isEmpty())
            return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(font == null || font.getColor() == 0 ? color : font.getColor());
        paint.setTextSize(100);
        float widest = 1;
        for (String line : lines)
            widest = Math.max(widest, paint.measureText(line));
        float lineHeight = paint.getFontSpacing();
        paint.setTextSize(100 * Math.min(w / widest, h / (lineHeight * lines.length)));
        lineHeight = paint.getFontSpacing();
        canvas.save();
        canvas.translate((box[0] + box[4]) / 2, (box[1] + box[5]) / 2);
        canvas.rotate((float) Math.toDegrees(Math.atan2(box[3] - box[1], box[2] - box[0])));
        float top = -lineHeight * lines.length / 2 - paint.ascent();
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 0, top + i * lineHeight, paint);
        canvas.restore();
    }

    /** Draws a label with this text symbol, centred on the point. */
    public void drawText(Canvas canvas, String text, float x, float y, float pxPerMm) {
        if (text == null || text.isEmpty())
            return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize((float) Math.max(1, size * pxPerMm));
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = y - (paint.ascent() + paint.descent()) / 2;
        FontDef f = font == null ? new FontDef() : font;
        if (haloSize > 0 && (f.getBgColor() >>> 24) != 0) {
            Paint halo = new Paint(paint);
            halo.setStyle(Paint.Style.STROKE);
            halo.setStrokeWidth((float) (2 * haloSize * pxPerMm));
            halo.setStrokeJoin(Paint.Join.ROUND);
            halo.setColor(f.getBgColor());
            canvas.drawText(text, x, baseline, halo);
        }
        paint.setColor(f.getColor() == 0 ? color : f.getColor());
        canvas.drawText(text, x, baseline, paint);
    }

    private void drawMarker(Canvas canvas, float x, float y, float pxPerMm, float mapRotation) {
        canvas.save();
        canvas.translate(x + (float) (xOffset * pxPerMm), y - (float) (yOffset * pxPerMm));
        canvas.rotate((float) -(angle + (ignoreRotation ? 0 : mapRotation)));
        if (kind == SIMPLE_MARKER)
            drawSimpleMarker(canvas, (float) (size * pxPerMm / 2), pxPerMm);
        else if (kind == ARROW_MARKER)
            drawArrow(canvas, (float) (size * pxPerMm), (float) (width * pxPerMm));
        else if (kind == PICTURE_MARKER && getBitmap() != null) {
            float w = (float) (size * pxPerMm / 2), h = (float) (width * pxPerMm / 2);
            canvas.drawBitmap(getBitmap(), null, new RectF(-w, -h, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        canvas.restore();
    }

    private void drawSimpleMarker(Canvas canvas, float r, float pxPerMm) {
        Path p = new Path();
        switch (style) {
            case CROSS: case SIMPLE_CROSS:
                p.moveTo(-r, 0); p.lineTo(r, 0); p.moveTo(0, -r); p.lineTo(0, r);
                canvas.drawPath(p, strokePaint(color, Math.max(1, r / 4)));
                return;
            case X: case SIMPLE_X:
                p.moveTo(-r, -r); p.lineTo(r, r); p.moveTo(-r, r); p.lineTo(r, -r);
                canvas.drawPath(p, strokePaint(color, Math.max(1, r / 4)));
                return;
            case LINE:
                p.moveTo(-r, 0); p.lineTo(r, 0);
                canvas.drawPath(p, strokePaint(color, Math.max(1, r / 4)));
                return;
            case CIRCLE:
                p.addCircle(0, 0, r, Path.Direction.CW);
                break;
            case SQUARE:
                p.addRect(-r, -r, r, r, Path.Direction.CW);
                break;
            case DIAMOND:
                polygon(p, 4, r, 90);
                break;
            case TRIANGLE:
                polygon(p, 3, r, 90);
                break;
            case HEXAGON:
                polygon(p, 6, r, 0);
                break;
            case STAR:
                for (int i = 0; i < 10; i++) {
                    double a = Math.toRadians(90 + 36 * i), d = i % 2 == 0 ? r : r * 0.45;
                    float px = (float) (d * Math.cos(a)), py = (float) (-d * Math.sin(a));
                    if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                }
                p.close();
                break;
            default:
                p.moveTo(r, 0); p.lineTo(-r, -r * 0.7f); p.lineTo(-r * 0.4f, 0); p.lineTo(-r, r * 0.7f);
                p.close();
        }
        SymbolDef f = fill;
        canvas.drawPath(p, fillPaint(f == null ? color : f.color));
        if (f != null && f.outline != null && f.outline.width > 0)
            canvas.drawPath(p, strokePaint(f.outline.color, (float) (f.outline.width * pxPerMm)));
    }

    private static void polygon(Path p, int n, float r, double start) {
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(start + 360.0 * i / n);
            float px = (float) (r * Math.cos(a)), py = (float) (-r * Math.sin(a));
            if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
        }
        p.close();
    }

    private void drawArrow(Canvas canvas, float length, float width) {
        Path p = new Path();
        p.moveTo(length / 2, 0);
        p.lineTo(-length / 2, -width / 2);
        p.lineTo(-length / 4, 0);
        p.lineTo(-length / 2, width / 2);
        p.close();
        canvas.drawPath(p, fillPaint(color));
    }

    private static Path path(float[][] parts, boolean close) {
        Path path = new Path();
        for (float[] part : parts) {
            for (int i = 0; i + 1 < part.length; i += 2) {
                if (i == 0) path.moveTo(part[0], part[1]); else path.lineTo(part[i], part[i + 1]);
            }
            if (close && part.length > 0)
                path.close();
        }
        return path;
    }

    private Paint linePaint(float pxPerMm) {
        float w = (float) Math.max(1, width * pxPerMm);
        Paint paint = strokePaint(color, w);
        if (style == LINE_NULL)
            paint.setColor(0);
        paint.setStrokeCap(cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
        paint.setStrokeJoin(join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
        if (style == LINE_DASH)
            paint.setPathEffect(new DashPathEffect(new float[]{4 * w, 2 * w}, 0));
        else if (style == LINE_DOT)
            paint.setPathEffect(new DashPathEffect(new float[]{w, w}, 0));
        else if (style == LINE_DASH_DOT)
            paint.setPathEffect(new DashPathEffect(new float[]{4 * w, w, w, w}, 0));
        return paint;
    }

    private static Paint fillPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    private static Paint strokePaint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        return paint;
    }

    // ---- previews

    /** The symbol drawn for a sample geometry of the type (Geometry.Type index) on a new bitmap. */
    public Bitmap thumbnail(int width, int height, int geometryType, float pxPerMm) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        float extent = (float) extentMm();
        // Large symbols are scaled down to fit the preview.
        float scale = extent * pxPerMm > Math.min(width, height) * 0.9f && extent > 0
                ? Math.min(width, height) * 0.9f / extent : pxPerMm;
        float m = Math.min(width, height) * 0.15f;
        float[][] parts;
        if (geometryType == POLYLINE)
            parts = new float[][]{{m, height - m, width * 0.4f, m + (height - 2 * m) * 0.35f, width * 0.6f,
                    height - m - (height - 2 * m) * 0.35f, width - m, m}};
        else if (geometryType == POLYGON)
            parts = new float[][]{{m, m, width - m, m, width - m, height - m, m, height - m, m, m}};
        else
            parts = new float[][]{{width / 2f, height / 2f}};
        if (geometryType == POLYLINE && kind != MULTI_LAYER && kind != SIMPLE_LINE)
            geometryType = kind == SIMPLE_FILL ? POLYGON : POINT;
        if (geometryType == POINT || geometryType == MULTIPOINT)
            parts = new float[][]{{width / 2f, height / 2f}};
        draw(new Canvas(bitmap), geometryType == MULTIPOINT ? POINT : geometryType, parts, scale, 0);
        if (kind == TEXT)
            drawText(new Canvas(bitmap), "Aa", width / 2f, height / 2f, scale);
        return bitmap;
    }

    /** The largest extent of the symbol in millimetres. */
    private double extentMm() {
        switch (kind) {
            case MULTI_LAYER:
                double e = 0;
                for (SymbolDef layer : layers)
                    e = Math.max(e, layer.extentMm());
                return e;
            case SIMPLE_LINE:
                return width;
            case SIMPLE_FILL:
                return 0;
            default:
                return Math.max(size, width) + 2 * Math.max(Math.abs(xOffset), Math.abs(yOffset));
        }
    }
}
