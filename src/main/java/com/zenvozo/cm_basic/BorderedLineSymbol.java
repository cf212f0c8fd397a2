/*
 * Wraps a line symbol so it can be edited as a line with an optional border. Without a border it
 * holds one SimpleLineSymbol; with one it holds a two-layer MultiLayerSymbol whose layer 0 is the
 * border and layer 1 the main line. Style, width and color calls go to the main line and outline
 * calls go to the border, while setOutline swaps the held symbol between the two forms.
 */
package com.zenvozo.cm_basic;

import com.zenvozo.carrymap.sdk.display.LineSymbolEx;
import com.zenvozo.carrymap.sdk.display.MultiLayerSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol;
import com.zenvozo.carrymap.sdk.display.Symbol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BorderedLineSymbol extends Symbol {

	private Symbol symbol;

	private BorderedLineSymbol(SimpleLineSymbol lineSymbol) {
		symbol = lineSymbol;
	}

	private BorderedLineSymbol(MultiLayerSymbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Delegates to the held symbol, so the handle changes whenever setOutline replaces it.
	 */
	@Override
	public long getHandle() {
		return symbol.getHandle();
	}

	private SimpleLineSymbol getMainSymbol() {
		if (isOutline()) {
			return (SimpleLineSymbol) ((MultiLayerSymbol)symbol).getLayer(1);
		} else {
			return (SimpleLineSymbol) symbol;
		}
	}

	private SimpleLineSymbol getBorderSymbol() {
		if (isOutline()) {
			return (SimpleLineSymbol) ((MultiLayerSymbol)symbol).getLayer(0);
		} else {
			return null;
		}
	}

	public SimpleLineSymbol.Style getStyle() {
		return getMainSymbol().getStyle();
	}

	public void setStyle(SimpleLineSymbol.Style style) {
		getMainSymbol().setStyle(style);
	}

	public LineSymbolEx.CapType getCapType() {
		return getMainSymbol().getCapType();
	}

	public LineSymbolEx.JoinType getJoinType() {
		return getMainSymbol().getJoinType();
	}

	public double getSize() {
		return getMainSymbol().getWidth();
	}

	public void setSize(double size) {
		getMainSymbol().setWidth(size);
	}

	public int getColor() {
		return getMainSymbol().getColor();
	}

	public void setColor(int color) {
		getMainSymbol().setColor(color);
	}

	public boolean isOutline() {
		return symbol instanceof MultiLayerSymbol;
	}

	/**
	 * Turning the outline on puts an opaque black border of width 0, with the main line's join and
	 * cap types, below the main line. Turning it off keeps only the main line. A call that doesn't
	 * change the state does nothing.
	 */
	public void setOutline(boolean outline) {
		if (outline && !isOutline()) {
			SimpleLineSymbol main = getMainSymbol();
			SimpleLineSymbol border = new SimpleLineSymbol(
					SimpleLineSymbol.Style.SOLID, 0xFF000000, 0, main.getJoinType());
			border.setCapType(main.getCapType());
			MultiLayerSymbol layerSymbol = new MultiLayerSymbol();
			layerSymbol.addLayer(border);
			layerSymbol.addLayer(main);
			symbol = layerSymbol;
		} else if (!outline && isOutline()) {
			symbol = getMainSymbol();
		}
	}

	/**
	 * The border width includes the main line's width: with a main width of 4 and a border width
	 * of 6 this returns 2. setSize leaves the border untouched, so changing the main width to 5
	 * makes this return 1.
	 */
	public double getOutlineSize() {
		if (isOutline()) {
			return getBorderSymbol().getWidth() - getSize();
		} else {
			return 0;
		}
	}

	/**
	 * Sets the border width to the main width plus size, so 4 + 2 gives 6; does nothing without an
	 * outline.
	 */
	public void setOutlineSize(double size) {
		if (isOutline()) {
			getBorderSymbol().setWidth(getSize() + size);
		}
	}

	public int getOutlineColor() {
		if (isOutline()) {
			return getBorderSymbol().getColor();
		} else {
			return 0;
		}
	}

	public void setOutlineColor(int color) {
		if (isOutline()) {
			getBorderSymbol().setColor(color);
		}
	}

	@Override
	protected void onDispose() {

	}

	@Override
	protected void write(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	@Override
	protected void read(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
	}

	private static final long serialVersionUID = -1168430184820652743L;

	/**
	 * Returns null for anything other than a simple line, a one-layer multi-layer symbol holding a
	 * simple line (which is unwrapped to that line), or a two-layer symbol made of two simple
	 * lines.
	 */
	public static BorderedLineSymbol createSymbol(Symbol symbol) {
		if (symbol instanceof BorderedLineSymbol) {
			return (BorderedLineSymbol)symbol;
		}
		Type type = symbol.getType();
		if (type == Type.SIMPLE_LINE) {
			return new BorderedLineSymbol((SimpleLineSymbol) symbol);
		} else if (type == Type.MULTI_LAYER) {
			MultiLayerSymbol multi = (MultiLayerSymbol) symbol;
			int layerCount = multi.getLayerCount();
			if (layerCount == 1) {
				Symbol layer = multi.getLayer(0);
				if (layer.getType() == Type.SIMPLE_LINE) {
					return new BorderedLineSymbol((SimpleLineSymbol) layer);
				}
			} else if (layerCount == 2) {
				Symbol layer1 = multi.getLayer(0);
				Symbol layer2 = multi.getLayer(1);
				if (layer1.getType() == Type.SIMPLE_LINE &&
						layer2.getType() == Type.SIMPLE_LINE) {
					return new BorderedLineSymbol(multi);
				}
			}
		}
		return null;
	}
}
