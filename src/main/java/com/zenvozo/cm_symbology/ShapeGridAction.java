/*
 * Offers one marker shape as a selectable action. The constructor builds a SimpleMarkerSymbol of
 * the given style in the action icon colour, with its size converted from pixels to millimetres.
 * getImage renders that symbol as a square thumbnail of the same pixel size. Performing the action
 * passes the style to the handler.
 */
package com.zenvozo.cm_symbology;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.util.SDKUtils;

/**
 * Action that offers one marker shape. Its image is the shape drawn size by size pixels.
 */
public class ShapeGridAction extends Action {
    private final SimpleMarkerSymbol.Style style;
    private final SimpleMarkerSymbol symbol;
    private final int size;

    public ShapeGridAction(SimpleMarkerSymbol.Style style, int size) {
        super(0, "");
        this.style = style;
        this.size = size;
        symbol = new SimpleMarkerSymbol(style, ADE.getColor(R.color.color_action_icon), SDKUtils.pxToMm(size));
    }

    /**
     * The handler must implement the nested Handler interface, because the cast throws
     * ClassCastException for any other ActionHandler.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object data) {
        ((Handler) handler).onChooseShapeStyle(style);
    }

    @Override
    public Drawable getImage() {
        // The symbol's millimetre size was computed from this same pixel size, so the shape fills
        // a size-by-size bitmap.
        Bitmap bitmap = symbol.getThumbnail(size, size, Geometry.Type.POINT);
        return new BitmapDrawable(ADE.getResources(), bitmap);
    }

    public interface Handler extends ActionHandler {
        void onChooseShapeStyle(SimpleMarkerSymbol.Style style);
    }
}
