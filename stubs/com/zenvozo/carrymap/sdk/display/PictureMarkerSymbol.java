// Stand-in for the map engine's PictureMarkerSymbol: a bitmap drawn at points; width and height in millimetres
// (by default the bitmap's own size on the display).
package com.zenvozo.carrymap.sdk.display;

import android.graphics.Bitmap;

import com.zenvozo.carrymap.sdk.SDK;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public class PictureMarkerSymbol extends MarkerSymbol {
    private static final long serialVersionUID = 1L;

    public PictureMarkerSymbol(Bitmap bitmap) {
        super(new SymbolDef(SymbolDef.PICTURE_MARKER));
        float pxPerMm = SDK.getContext().getResources().getDisplayMetrics().xdpi / 25.4f;
        setBitmap(bitmap);
        def().size = bitmap.getWidth() / pxPerMm;
        def().width = bitmap.getHeight() / pxPerMm;
    }

    /** The bitmap's larger side takes the size. */
    public PictureMarkerSymbol(Bitmap bitmap, double size) {
        super(new SymbolDef(SymbolDef.PICTURE_MARKER));
        setBitmap(bitmap);
        setSize(size);
    }

    PictureMarkerSymbol(SymbolDef def) {
        super(def);
    }

    public Bitmap getBitmap() {
        return def().getBitmap();
    }

    public void setBitmap(Bitmap bitmap) {
        def().setBitmap(bitmap);
    }

    public double getWidth() {
        return def().size;
    }

    public void setWidth(double width) {
        def().size = width;
    }

    public double getHeight() {
        return def().width;
    }

    public void setHeight(double height) {
        def().width = height;
    }

    /** The larger of width and height. */
    @Override
    public double getSize() {
        return Math.max(def().size, def().width);
    }

    /** Scales the picture so that its larger side is the size. */
    @Override
    public void setSize(double size) {
        Bitmap bitmap = getBitmap();
        double w = bitmap == null ? 1 : bitmap.getWidth(), h = bitmap == null ? 1 : bitmap.getHeight();
        double k = size / Math.max(1, Math.max(w, h));
        def().size = w * k;
        def().width = h * k;
    }

    public boolean isIgnoreRotation() {
        return def().ignoreRotation;
    }

    public void setIgnoreRotation(boolean ignoreRotation) {
        def().ignoreRotation = ignoreRotation;
    }
}
