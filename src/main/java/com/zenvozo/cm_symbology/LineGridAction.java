/*
 * An action that previews one line style as a thumbnail and, when performed, reports that style to
 * its handler. The constructor builds the symbol once, using the icon color and the pixel weight
 * converted to millimetres, with the given join and cap types. The thumbnail is drawn at the width
 * passed to setWidth, which stays 0 until that call.
 */
package com.zenvozo.cm_symbology;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.sdk.display.LineSymbolEx;
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.util.SDKUtils;

public class LineGridAction extends Action {
    private final SimpleLineSymbol symbol;

    private final SimpleLineSymbol.Style style;

    private final int weight;

    /**
     * Thumbnail width in pixels. LineDialog sets it from the measured image width before calling
     * getImage.
     */
    private int width;

    public LineGridAction(SimpleLineSymbol.Style style, int weight,
                          LineSymbolEx.JoinType joinType, LineSymbolEx.CapType capType) {
        super(0, "");
        this.style = style;
        this.weight = weight;
        int color = ADE.getColor(R.color.color_action_icon);
        symbol = new SimpleLineSymbol(style, color, SDKUtils.pxToMm(weight), joinType);
        symbol.setCapType(capType);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The handler must implement LineGridAction.Handler; the cast fails with ClassCastException
     * otherwise.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object data) {
        ((Handler) handler).onChooseLineStyle(style);
    }

    @Override
    public Drawable getImage() {
        // The thumbnail is as tall as the line weight in pixels and as wide as the last value
        // passed to setWidth.
        Bitmap bitmap = symbol.getThumbnail(width, weight, Geometry.Type.POLYLINE);
        return new BitmapDrawable(ADE.getResources(), bitmap);
    }

    public interface Handler extends ActionHandler {
        void onChooseLineStyle(SimpleLineSymbol.Style style);
    }
}
