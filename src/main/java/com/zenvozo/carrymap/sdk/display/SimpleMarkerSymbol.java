package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.Native;

/**
 * A symbol that is used to display marker geometries, such as points.<br>
 * <br>该类用来对点等几何数据显示时使用的符号
 * */

public class SimpleMarkerSymbol extends MarkerSymbol {
    private static final long serialVersionUID = 7451810868785840027L;

    /**
     * The styles of markers that can be used with SimpleMarkerSymbol.<br>
     * 短标签可以用简单标记符号表达,主要有 13 个短标签
     * <font color="red">CIRCLE</font> A circular marker symbol with a specified color and size.<br>
     * <font color="red">SQUARE</font> A square marker symbol with a specified color and size.<br>
     * <font color="red">CROSS</font> A cross marker symbol with a specified color, width and size.<br>
     * <font color="red">X</font> An 'X' marker symbol with a specified color and size.<br>
     * <font color="red">DIAMOND</font> A diamond marker symbol with a specified color and size.<br>
     * <font color="red">TRIANGLE</font> A triangle marker symbol with a specified color and size.<br>
     * <font color="red">HEXAGON</font> A hexagon marker symbol with a specified color and size.<br>
     * <font color="red">STAR</font> A star marker symbol with a specified color and size.<br>
     * <font color="red">LINE</font> A line marker symbol with a specified color, width and size.<br>
     * <font color="red">SIMPLE_ARROW</font> A arrow marker symbol with a specified color and size.<br>
     * <font color="red">SIMPLE_CROSS</font> A simple cross marker symbol with a specified color, width and size.<br>
     * <font color="red">SIMPLE_X</font> A simple 'X' marker symbol with a specified color, width and size.<br>
     * <font color="red">ARROW</font> An arrow marker symbol.<br>
     * */
    public enum Style {
        /**
         * The constant order is the native style number (ordinal and values() index), so do not
         * reorder or insert in the middle.
         */
        CIRCLE,
        SQUARE,
        CROSS,
        X,
        DIAMOND,
        TRIANGLE,
        HEXAGON,
        STAR,
        LINE,
        SIMPLE_ARROW,
        SIMPLE_CROSS,
        SIMPLE_X,
        ARROW
    }

    /**
     * Creates a SimpleMarkerSymbol from the specified arguments
     * @param style The style(this.Style)
     * @param color The color(ARGB)
     * @param size The size
     * */
    public SimpleMarkerSymbol(Style style, int color, double size) {
        super(Native.SimpleMarkerSymbolCreate());
        this.setStyle(style);
        this.setColor(color);
        // The fill symbol gets the marker color so the shape body is painted in that color. It is
        // set before setSize and setOutlineSize, which both work on the marker's current state.
        this.setFillSymbol(new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, color));
        this.setSize(size);
        // Takes effect only if the new fill symbol already carries a SimpleLineSymbol outline;
        // otherwise setOutlineSize does nothing.
        this.setOutlineSize(0.1D);
    }

    protected SimpleMarkerSymbol(long handle) {
        super(handle);
    }

    /**
     * Returns the style of the SimpleMarkerSymbol.
     * @return Style
     * */
    public Style getStyle() {
        return Style.values()[Native.SimpleMarkerSymbolGetStyle(this.getHandle())];
    }

    /**
     * Sets the style of the {@link #SimpleMarkerSymbol(Style, int, double)}
     * @param style The style.
     * */
    public void setStyle(Style style) {
        Native.SimpleMarkerSymbolSetStyle(this.getHandle(), style.ordinal());
    }

    /**
     * Returns the fill symbol used to fill a {@link SimpleMarkerSymbol.Style#CIRCLE}. If style not circle,<br>
     * this returns a {@link SimpleFillSymbol} whose color is same as the color of {@link SimpleMarkerSymbol}.
     * Because {@link SimpleMarkerSymbol} may be composed by lines or toplines.
     * @return {@link Symbol}
     * */
    public Symbol getFillSymbol() {
        return Symbol.create(Native.SimpleMarkerSymbolGetFillSymbol(this.getHandle()));
    }

    /**
     * Sets the fill symbol used to fill a {@link SimpleMarkerSymbol.Style#CIRCLE}.
     * @param symbol The fill symbol.
     * */
    public void setFillSymbol(Symbol symbol) {
        Native.SimpleMarkerSymbolSetFillSymbol(this.getHandle(), symbol.getHandle());
    }

    /**
     * Return whether the outline of the marker is drawn.
     * @return true if an outline is drawn
     * */
    public boolean isOutline() {
        // True only when the fill symbol is a SimpleFillSymbol whose outline is a
        // SimpleLineSymbol.
        return !(this.getOutlineSymbol() == null);
    }

    /**
     * Use a outline symbol of which color is 0 and size is 0.15*this.getSize()
     * to draw the outline of the marker symbol
     * @param outline true to draw the outline, false to remove it
     * */
    public void setOutline(boolean outline) {
        // Acts only on a SimpleFillSymbol fill; any other fill leaves the outline as it was,
        // without an error. The width is 0.15 × the current size, for example size 10 gives width
        // 1.5. A later setSize does not rescale it here.
        Symbol fillSymbol = this.getFillSymbol();
        if (fillSymbol instanceof SimpleFillSymbol) {
            if (outline) {
                SimpleLineSymbol outlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, 0, this.getSize() * 0.15D, LineSymbolEx.JoinType.MITER);
                ((SimpleFillSymbol)fillSymbol).setOutlineSymbol(outlineSymbol);
            } else {
                ((SimpleFillSymbol)fillSymbol).setOutlineSymbol(null);
            }
        }
    }

    /**
     * Return the color of the outline symbol.
     * @return Color of ARGB
     * */
    public int getOutlineColor() {
        SimpleLineSymbol outlineSymbol = this.getOutlineSymbol();
        // Returns 0 when there is no outline, which cannot be told apart from an outline whose
        // color is 0.
        return outlineSymbol == null ? 0 : outlineSymbol.getColor();
    }

    /**
     * Set the color of the outline symbol.<br>
     * The color is applied to the edge lines of the shape, not to the background color of the shape.
     * @param color The color
     * */
    public void setOutlineColor(int color) {
        SimpleLineSymbol outlineSymbol = this.getOutlineSymbol();
        // Ignored when no outline exists; call setOutline(true) first.
        if (outlineSymbol != null) {
            outlineSymbol.setColor(color);
        }

    }

    /**
     * Return the size of the outline symbol.
     * @return The size.
     * */
    public double getOutlineSize() {
        SimpleLineSymbol outlineSymbol = this.getOutlineSymbol();
        // 0.0 when there is no outline.
        return outlineSymbol == null ? 0.0D : outlineSymbol.getWidth();
    }

    /**
     * Set the size of the outline symbol.
     * @param size The size.
     * */
    public void setOutlineSize(double size) {
        SimpleLineSymbol outlineSymbol = this.getOutlineSymbol();
        if (outlineSymbol != null) {
            outlineSymbol.setWidth(size);
        }

    }

    /**
     * Returns null unless the fill is a SimpleFillSymbol and its outline is a SimpleLineSymbol.
     */
    private SimpleLineSymbol getOutlineSymbol() {
        Symbol fillSymbol = this.getFillSymbol();
        if (!(fillSymbol instanceof SimpleFillSymbol)) {
            return null;
        } else {
            Symbol outlineSymbol = ((SimpleFillSymbol)fillSymbol).getOutlineSymbol();
            return !(outlineSymbol instanceof SimpleLineSymbol) ? null : (SimpleLineSymbol)outlineSymbol;
        }
    }

    protected long getSerializableHandle() {
        return Native.SimpleMarkerSymbolCreate();
    }
}
