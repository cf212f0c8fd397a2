/*
 * Static helpers choose which symbology editor opens for a GeoPackage map layer, and read or
 * change the size, color, outline and transparency of its symbols. startSymbology asks
 * isSupportedSymbology, which walks layer → feature layer → ShapeRenderer → SymbolAssigner. That
 * call returns false, true or a SimpleSymbolSource, and the answer picks ResetActivity or
 * SymbologyActivity. Most property getters and setters first try BorderedLineSymbol.createSymbol
 * and only then switch on Symbol.Type. A symbol that can be wrapped as a bordered line is
 * therefore always handled as a line. Transparency is kept as the alpha byte of the main color and
 * is copied onto the outline color.
 */
package com.zenvozo.cm_symbology;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.LabelRenderer;
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer;
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner;
import com.zenvozo.carrymap.sdk.display.LineSymbolEx;
import com.zenvozo.carrymap.sdk.display.PictureMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.display.Symbol.Type;
import com.zenvozo.carrymap.sdk.display.TextSymbol;
import com.zenvozo.carrymap.sdk.drawing.FontDef;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.util.SDKUtils;
import com.zenvozo.cm_basic.BorderedLineSymbol;
import com.zenvozo.cm_icons.ColorAction;
import com.zenvozo.cm_icons.SymbolColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SymbologyUtils
{
	
	private static final Random random = new Random();
	
	
	
	
	/**
	 * Opens SymbologyActivity with the assigner type only when the layer's symbology is fully
	 * supported. Otherwise it opens ResetActivity and attaches the simple symbol source when there
	 * is one. The renderer argument is read only on the supported path, where it and its assigner
	 * must be non-null.
	 */
	public static Intent startSymbology(Context context, GPKGMapLayer layer, ShapeRenderer renderer)
	{
		Object result = isSupportedSymbology(layer);
		Intent intent = null;
		boolean isSource = result instanceof SimpleSymbolSource;
		// The instanceof test must run first. Short-circuiting then keeps a SimpleSymbolSource
		// from reaching the Boolean cast, which would throw ClassCastException.
		if (isSource || !(Boolean)result)
		{
			intent = new Intent(context, ResetActivity.class);
			intent.putExtra(ResetActivity.KEY_INTENT_CAPTION, layer.getName());
			intent.putExtra(ResetActivity.KEY_INTENT_MAP_LAYER, layer);
			// The source is attached only for a SIMPLE assigner whose symbol is null or
			// unsupported, so ResetActivity can tell that case from a plain false.
			if (isSource)
				intent.putExtra(ResetActivity.KEY_INTENT_SYMBOL_SOURCE, (SimpleSymbolSource)result);
		}
		
		else
		{
			SymbolAssigner symbologyAssigner = renderer.getSymbolAssigner();
			intent = new Intent(context, SymbologyActivity.class);
			intent.putExtra(SymbologyActivity.KEY_INTENT_CAPTION, layer.getName());
			intent.putExtra(SymbologyActivity.KEY_INTENT_MAP_LAYER, layer);
			intent.putExtra(SymbologyActivity.KEY_INTENT_SYMBOL_TYPE, symbologyAssigner.getType());
		}
		
		return intent;
	}
	
	
	
	/**
	 * Builds one ColorAction per palette entry, in the order SymbolColors indexes them.
	 */
	public static Actions getColorActions()
	{
		Actions res = new Actions();
		
		for (int i = 0; i < SymbolColors.getColors().length; i++)
			res.add(new ColorAction(SymbolColors.getColor(i)));
		
		return res;
	}
	
	
	
	/**
	 * Returns an Object so three outcomes fit in one value. It returns false when there is no
	 * ShapeRenderer or no SIMPLE/UNIQUE_VALUE assigner, and a SimpleSymbolSource when a SIMPLE
	 * assigner's symbol is null or unsupported. It returns true otherwise, and UNIQUE_VALUE
	 * assigners reach true without any symbol check.
	 */
	private static Object isSupportedSymbology(GPKGMapLayer layer)
	{
		ShapeRenderer renderer;
		// An IllegalArgumentException from looking up the renderer is treated the same as having
		// no renderer.
		try { renderer = getShapeRenderer(layer); }
		catch (IllegalArgumentException ex) { return false; }
		if (renderer == null)
			return false;
		SymbolAssigner assigner = getSymbolAssigner(renderer);
		if (assigner == null)
			return false;
		if (assigner instanceof SimpleSymbolAssigner)
		{
			SimpleSymbolAssigner simple = (SimpleSymbolAssigner)assigner;
			Symbol symbol = simple.getSymbol();
			// Example: a SIMPLE assigner holding a SIMPLE_FILL whose outline is not a SIMPLE_LINE
			// fails isSupportedSymbols, so a SimpleSymbolSource is returned instead of true.
			if (symbol == null || !isSupportedSymbols(symbol))
				return new SimpleSymbolSource(layer, simple);
		}
		return true;
	}
	
	
	/**
	 * Accepts simple and picture markers, simple lines, anything BorderedLineSymbol.createSymbol
	 * can wrap, and simple fills whose outline is absent or a simple line. The first symbol
	 * outside these stops the loop with false. An empty argument list yields true, and a null
	 * element fails at getType.
	 */
	public static boolean isSupportedSymbols(Symbol... symbols)
	{
		for (Symbol symbol : symbols)
		{
			Symbol.Type type = symbol.getType();
			// The empty statement accepts the symbol and moves on to the next one.
			if (type == Symbol.Type.SIMPLE_MARKER || type == Symbol.Type.PICTURE_MARKER || type == Symbol.Type.SIMPLE_LINE || BorderedLineSymbol.createSymbol(symbol) != null)
				;
			
			else if (type == Symbol.Type.SIMPLE_FILL)
			{
				// A fill with no outline still counts as supported; only a non-line outline
				// rejects it.
				Symbol outlineSymbol = ((SimpleFillSymbol)symbol).getOutlineSymbol();
				if (outlineSymbol != null && outlineSymbol.getType() != Symbol.Type.SIMPLE_LINE)
					return false;
			}
			
			else
				return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * Returns null when the layer has no feature layer, otherwise the feature layer's
	 * ShapeRenderer lookup result.
	 */
	public static ShapeRenderer getShapeRenderer(GPKGMapLayer layer)
	{
		FeatureLayer featureLayer = layer.getFeatureLayer();
		if (featureLayer == null)
			return null;
		return featureLayer.getRenderer(ShapeRenderer.class);
	}
	
	
	/**
	 * Filters the assigner to SIMPLE and UNIQUE_VALUE. Any other assigner type comes back as null,
	 * which isSupportedSymbology treats as unsupported.
	 */
	public static SymbolAssigner getSymbolAssigner(ShapeRenderer renderer)
	{
		SymbolAssigner res = renderer.getSymbolAssigner();
		if (res == null)
			return null;
		switch (res.getType())
		{
			case SIMPLE:
			case UNIQUE_VALUE:
				return res;
			default:
				return null;
		}
	}
	
	
	public static List<String> getFieldsNames(List<Field> fields)
	{
		List<String> res = new ArrayList<String>(fields.size());
		for (Field field : fields)
			res.add(field.getName());
		return res;
	}
	
	
	
	public static List<Field> getCategoryFields(FeatureLayer layer)
	{
		FeatureClass fc = layer.getFeatureClass();
		// Category fields are the integer kinds, strings and booleans; getLabelFields swaps
		// BOOLEAN for DOUBLE.
		return fc.selectFields(fc.getAllFields(), true, Field.Type.SMALL_INTEGER, Field.Type.INTEGER, Field.Type.BIG_INTEGER, Field.Type.STRING, Field.Type.BOOLEAN);
	}
	
	
	
	/**
	 * Returns null when the layer has no label field. Otherwise it labels by the first label
	 * field, with a black-on-white text symbol whose size is a point value from resources
	 * converted to millimetres.
	 */
	public static LabelRenderer getLabelRenderer(FeatureLayer layer)
	{
		List<Field> fields = getLabelFields(layer);
		if (fields.isEmpty())
			return null;
		
		LabelRenderer renderer = new LabelRenderer();
		renderer.setName(layer.getName());
		renderer.setExpression(fields.get(0).getName(), true);
		SimpleSymbolAssigner assigner = new SimpleSymbolAssigner();
		double size = SDKUtils.ptToMm(ADE.getInteger(R.integer.act_labels_default_font));
		TextSymbol symbol = new TextSymbol();
		symbol.setSize(size);
		symbol.setHaloSize(ADE.getFloat(R.dimen.act_labels_default_font_halo));
		FontDef fontDef = symbol.getFontDef();
		fontDef.setColor(Color.BLACK);
		fontDef.setBgColor(Color.WHITE);
		// Writing the font definition back applies the color changes whether getFontDef hands out
		// a copy or the live object.
		symbol.setFontDef(fontDef);
		assigner.setSymbol(symbol);
		renderer.setSymbolAssigner(assigner);
		return renderer;
	}
	
	
	public static List<Field> getLabelFields(FeatureLayer layer)
	{
		FeatureClass fc = layer.getFeatureClass();
		return fc.selectFields(fc.getAllFields(), true, Field.Type.SMALL_INTEGER, Field.Type.INTEGER, Field.Type.BIG_INTEGER, Field.Type.DOUBLE, Field.Type.STRING);
	}
	
	
	
	// VALUES MANAGER
	
	
	public static String getType(Symbol symbol)
	{
		// Line Symbols
		if (symbol instanceof BorderedLineSymbol)
		{
			// Only real BorderedLineSymbol instances take this branch. A plain SIMPLE_LINE symbol
			// falls to the type switch below and gets null.
			SimpleLineSymbol.Style style = ((BorderedLineSymbol)symbol).getStyle();
			if (style == null)
				return "";
			String name = style.name();
			if (name == null)
				return "";
			// SOLID and DASH map to localized strings; any other style is returned as its raw enum
			// name.
			switch (name.toUpperCase())
			{
				case "SOLID":
					name = ADE.getString(R.string.frg_symbol_solid);
					break;
				case "DASH":
					name = ADE.getString(R.string.frg_symbol_dash);
					break;
			}
			
			return name;
		}
		
		// Point Symbols
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				SimpleMarkerSymbol.Style style = ((SimpleMarkerSymbol)symbol).getStyle();
				if (style == null)
					return "";
				String name = style.name();
				if (name == null)
					return "";
				// Unlisted marker styles are returned as the raw enum name rather than a localized
				// string.
				switch (name.toUpperCase())
				{
					case "CIRCLE":
						name = ADE.getString(R.string.frg_symbol_circle);
						break;
					case "SQUARE":
						name = ADE.getString(R.string.frg_symbol_square);
						break;
					case "HEXAGON":
						name = ADE.getString(R.string.frg_symbol_hexagon);
						break;
					case "TRIANGLE":
						name = ADE.getString(R.string.frg_symbol_triangle);
						break;
					case "STAR":
						name = ADE.getString(R.string.frg_symbol_star);
						break;
					case "DASH":
						name = ADE.getString(R.string.frg_symbol_dash);
						break;
					case "SOLID":
						name = ADE.getString(R.string.frg_symbol_solid);
						break;
				}
				
				return name;
				
			case PICTURE_MARKER:
				return ADE.getString(R.string.frg_symbol_picture);
			
			// Fills, lines that are not BorderedLineSymbol instances, and any other type have no
			// display name, so callers must handle null.
			default:
				return null;
		}
	}
	
	
	
	
	
	// SIZE
	
	
	public static boolean hasSize(Symbol symbol)
	{
		Type type = symbol.getType();
		// Fills have no size, so only markers and wrappable lines qualify; getSizeDefault,
		// getSizeMinMax, getSize and setSize follow the same split.
		return type == Type.SIMPLE_MARKER || type == Type.PICTURE_MARKER || BorderedLineSymbol.createSymbol(symbol) != null;
	}
	
	
	public static float getSizeDefault(Symbol symbol)
	{
		if (BorderedLineSymbol.createSymbol(symbol) != null)
			return ADE.getFloat(R.dimen.frg_symbol_line_default_size);
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				return ADE.getFloat(R.dimen.frg_symbol_simple_point_default_size);
			case PICTURE_MARKER:
				return ADE.getFloat(R.dimen.frg_symbol_picture_point_default_size);
		}
		
		// Zero marks a symbol type that has no size default.
		return 0;
	}
	
	
	public static float getOutlineSizeDefault(Symbol symbol)
	{
		// This uses instanceof rather than createSymbol, so a wrappable plain line reaches the
		// switch, matches no case and gets 0.
		if (symbol instanceof BorderedLineSymbol)
			return ADE.getFloat(R.dimen.frg_symbol_line_outline_size);
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				return ADE.getFloat(R.dimen.frg_symbol_simple_point_outline_size);
			case SIMPLE_FILL:
				return ADE.getFloat(R.dimen.frg_symbol_fill_outline_size);
		}
		
		return 0;
	}
	
	
	/**
	 * Returns a two-element array of min then max, or null for symbol types without a size, so
	 * callers should check hasSize first.
	 */
	public static float[] getSizeMinMax(Symbol symbol)
	{
		float[] res = new float[2];
		
		if (BorderedLineSymbol.createSymbol(symbol) != null)
		{
			res[0] = ADE.getFloat(R.dimen.frg_symbol_line_min_size);
			res[1] = ADE.getFloat(R.dimen.frg_symbol_line_max_size);
			return res;
		}
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				res[0] = ADE.getFloat(R.dimen.frg_symbol_simple_point_min_size);
				res[1] = ADE.getFloat(R.dimen.frg_symbol_simple_point_max_size);
				return res;
			case PICTURE_MARKER:
				res[0] = ADE.getFloat(R.dimen.frg_symbol_picture_point_min_size);
				res[1] = ADE.getFloat(R.dimen.frg_symbol_picture_point_max_size);
				return res;
		}
		
		return null;
	}
	
	
	public static double getSize(Symbol symbol)
	{
		// The line check comes before the type switch, so a wrappable line reports its bordered
		// size even if its type is also a marker case.
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
			return line.getSize();
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				return ((SimpleMarkerSymbol)symbol).getSize();
			case PICTURE_MARKER:
				return ((PictureMarkerSymbol)symbol).getSize();
		}
		
		return 0;
	}
	
	
	public static void setSize(Symbol symbol, double size)
	{
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
		{
			line.setSize(size);
			return;
		}
		
		// Types with no size are left unchanged without any error.
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				((SimpleMarkerSymbol)symbol).setSize(size);
				break;
			case PICTURE_MARKER:
				((PictureMarkerSymbol)symbol).setSize(size);
				break;
		}
	}
	
	
	
	
	
	// COLOR
	
	
	public static boolean hasColor(Symbol symbol)
	{
		Type type = symbol.getType();
		// Picture markers have a size but no color.
		return type == Type.SIMPLE_MARKER || type == Type.SIMPLE_FILL || BorderedLineSymbol.createSymbol(symbol) != null;
	}
	
	
	/**
	 * With keepAlpha false the alpha is forced to opaque: 0x80FF0000 becomes 0xFFFF0000. A symbol
	 * with no color yields 0, which becomes 0xFF000000 when keepAlpha is false.
	 */
	public static int getColor(Symbol symbol, boolean keepAlpha)
	{
		int c = 0;
		Type symbolType = symbol.getType();
		
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
			c = line.getColor();
		else if (symbolType == Type.SIMPLE_MARKER)
			c = ((SimpleMarkerSymbol)symbol).getColor();
		else if (symbolType == Type.SIMPLE_FILL)
			c = ((SimpleFillSymbol)symbol).getColor();
		
		if (!keepAlpha) c = Color.argb(0xFF, Color.red(c), Color.green(c), Color.blue(c));
		return c;
	}
	
	
	public static void setColor(Symbol symbol, int color, int transparency)
	{
		// The transparency argument replaces the color's own alpha byte. Example: color 0xFF00FF00
		// with transparency 0x40 is stored as 0x4000FF00, so 0 means fully transparent.
		color = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
		{
			line.setColor(color);
			return;
		}
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				((SimpleMarkerSymbol)symbol).setColor(color);
				break;
			case SIMPLE_FILL:
				((SimpleFillSymbol)symbol).setColor(color);
				break;
		}
	}
	
	
	
	
	
	// OUTLINE
	
	
	
	public static boolean hasOutline(Symbol symbol)
	{
		Symbol.Type type = symbol.getType();
		// The outline check covers the same three kinds as hasColor.
		return type == Symbol.Type.SIMPLE_MARKER || type == Symbol.Type.SIMPLE_FILL || BorderedLineSymbol.createSymbol(symbol) != null;
	}
	
	
	
	
	public static boolean hasFill(Symbol symbol)
	{
		// Only SIMPLE_FILL reports a fill.
		return symbol.getType() == Symbol.Type.SIMPLE_FILL;
	}
	
	
	
	
	/**
	 * A null symbol counts as having no outline. For fills, an outline is on whenever any outline
	 * symbol is attached.
	 */
	public static boolean isOutline(Symbol symbol)
	{
		if (symbol == null)
			return false;
		
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
			return line.isOutline();
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				return ((SimpleMarkerSymbol)symbol).isOutline();
			case SIMPLE_FILL:
				return ((SimpleFillSymbol)symbol).getOutlineSymbol() != null;
		}
		
		return false;
	}
	
	
	/**
	 * Switching on a fill outline adds a solid, black, round-joined and round-capped line of width
	 * 0.0. It does this only if the current outline is not a SimpleLineSymbol, so an existing
	 * outline keeps its color and width. Switching off detaches the outline.
	 */
	public static void setOutline(Symbol symbol, boolean isOutline)
	{
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
		{
			line.setOutline(isOutline);
			return;
		}
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				((SimpleMarkerSymbol)symbol).setOutline(isOutline);
				break;
			case SIMPLE_FILL:
				SimpleFillSymbol fill = (SimpleFillSymbol)symbol;
				Symbol outlineSymbol = fill.getOutlineSymbol();
				
				if (isOutline && !(outlineSymbol instanceof SimpleLineSymbol))
				{
					// The new outline starts at width 0.0 until setOutlineSize changes it.
					SimpleLineSymbol lineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLACK, 0.0, LineSymbolEx.JoinType.ROUND);
					lineSymbol.setCapType(LineSymbolEx.CapType.ROUND);
					fill.setOutlineSymbol(lineSymbol);
				}
				
				else if (!isOutline)
					fill.setOutlineSymbol(null);
				break;
		}
	}
	
	
	
	
	
	// OUTLINE COLOR
	
	
	public static int getOutlineColor(Symbol symbol, boolean keepAlpha)
	{
		// With the outline off this returns 0 before the alpha step, so it does not turn into
		// opaque black even when keepAlpha is false.
		if (!isOutline(symbol))
			return 0;
		
		int c = 0;
		Type symbolType = symbol.getType();
		
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
			c = line.getOutlineColor();
		else if (symbolType == Type.SIMPLE_MARKER)
			c = ((SimpleMarkerSymbol)symbol).getOutlineColor();
		else if (symbolType == Type.SIMPLE_FILL)
		{
			// A fill outline that is not a SimpleLineSymbol leaves c at 0, and the alpha step may
			// then make it 0xFF000000.
			Symbol outlineSymbol = ((SimpleFillSymbol)symbol).getOutlineSymbol();
			if (outlineSymbol instanceof SimpleLineSymbol)
				c = ((SimpleLineSymbol)outlineSymbol).getColor();
		}
		
		if (!keepAlpha) c = Color.argb(0xFF, Color.red(c), Color.green(c), Color.blue(c));
		return c;
	}
	
	
	/**
	 * The outline is not checked here: markers and lines store the color either way, while a fill
	 * without a SimpleLineSymbol outline is left unchanged.
	 */
	public static void setOutlineColor(Symbol symbol, int color, int transparency)
	{
		color = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
		{
			line.setOutlineColor(color);
			return ;
		}
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				((SimpleMarkerSymbol)symbol).setOutlineColor(color);
				break;
			case SIMPLE_FILL:
				Symbol outlineSymbol = ((SimpleFillSymbol)symbol).getOutlineSymbol();
				if (outlineSymbol instanceof SimpleLineSymbol)
					((SimpleLineSymbol)outlineSymbol).setColor(color);
				break;
		}
	}
	
	
	
	
	
	// OUTLINE SIZE
	
	
	
	
	
	public static double getOutlineSize(Symbol symbol)
	{
		// For fills the outline size is the width of the attached SimpleLineSymbol; any other
		// outline falls through to 0.
		if (!isOutline(symbol))
			return 0;
		
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
			return line.getOutlineSize();
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				return ((SimpleMarkerSymbol)symbol).getOutlineSize();
			case SIMPLE_FILL:
				Symbol outlineSymbol =  ((SimpleFillSymbol)symbol).getOutlineSymbol();
				if (outlineSymbol instanceof SimpleLineSymbol)
					return ((SimpleLineSymbol)outlineSymbol).getWidth();
		}
		
		return 0;
	}
	
	
	/**
	 * For a fill, the width is set only on an attached SimpleLineSymbol; call setOutline first to
	 * create one.
	 */
	public static void setOutlineSize(Symbol symbol, double size)
	{
		BorderedLineSymbol line = BorderedLineSymbol.createSymbol(symbol);
		if (line != null)
		{
			line.setOutlineSize(size);
			return;
		}
		
		switch (symbol.getType())
		{
			case SIMPLE_MARKER:
				((SimpleMarkerSymbol)symbol).setOutlineSize(size);
				break;
			case SIMPLE_FILL:
				Symbol outlineSymbol = ((SimpleFillSymbol)symbol).getOutlineSymbol();
				if (outlineSymbol instanceof SimpleLineSymbol)
					((SimpleLineSymbol)outlineSymbol).setWidth(size);
				break;
		}
	}
	
	
	
	
	
	//TRANSPARENCY
	
	
	public static boolean hasTransparency(Symbol symbol)
	{
		// Transparency lives in the color's alpha, so it exists exactly where a color does.
		return hasColor(symbol);
	}
	
	
	public static int getTransparency(Symbol symbol)
	{
		if (hasColor(symbol))
			return Color.alpha(getColor(symbol, true));
		// Symbols without a color report 0xFF, meaning fully opaque.
		return 0xFF;
	}
	
	
	/**
	 * The opaque color is read back, then setColor applies the new alpha. Example: with
	 * transparency 0x80, a fill of 0xFF112233 becomes 0x80112233.
	 */
	public static void setTransparency(Symbol symbol, int transparency)
	{
		if (!hasColor(symbol))
			return ;
		
		setColor(symbol, getColor(symbol, false), transparency);
		
		// The outline gets the same alpha only while it is switched on, so a disabled outline is
		// left unchanged.
		if (hasOutline(symbol) && isOutline(symbol))
			setOutlineColor(symbol, getOutlineColor(symbol, false), transparency);
	}
	
}
