/*
 * Builds a horizontal row of symbol thumbnails for one map layer, and rebuilds it whenever the
 * layer, the symbol or the view size changes. A caller passes a layer, optionally with a single
 * symbol, through setMapLayer. invalidateViews then clears the children and adds one of three
 * things: that single symbol, the layer's legend entries fitted to the available width with a
 * trailing "..." label, or a placeholder image. The shared state is the chosen layer, the symbol,
 * the draw flag and the symbol size read from XML attributes, and every child image is mSymbolSize
 * square.
 */
package com.zenvozo.cm_symbology;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.Legend;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;

public class SymbologyView extends LinearLayout {

	/**
	 * Side length in pixels of every thumbnail; it falls back to 32dp when the symbolSize
	 * attribute is absent or zero.
	 */
	private int mSymbolSize;
	private GPKGMapLayer mMapLayer;
	private Symbol mSymbol;
	/**
	 * False only when a GPKG layer was given together with a null symbol, which makes
	 * invalidateViews show the placeholder instead of the legend.
	 */
	private boolean isDrawSymbol;

	public SymbologyView(Context context)
	{
		super(context);

		init(context, null, 0, 0);
	}

	public SymbologyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs, 0, 0);
	}

	public SymbologyView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context, attrs, defStyle, 0);
	}

	public SymbologyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		init(context, attrs, defStyleAttr, defStyleRes);
	}

	protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		readAttributes(context, attrs, defStyleAttr, defStyleRes);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	protected void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SymbologyView, defStyleAttr, defStyleRes);

		// Read the symbol size
		mSymbolSize = typedArray.getDimensionPixelSize(R.styleable.SymbologyView_symbolSize, 0);
		if(mSymbolSize == 0)
			mSymbolSize = (int)UiUtils.dipToPixel(context, 32);

		typedArray.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Rebuilding here is what makes content appear at all, since invalidateViews leaves the
		// view empty while its width is still 0, as it is before the first layout.
		super.onSizeChanged(w, h, oldw, oldh);

		invalidateViews();
	}

	public void setMapLayer(MapLayer mapLayer)
	{
		// Each call resets layer, symbol and flag first, so a layer that is not a GPKGMapLayer
		// leaves the view empty rather than still showing the previous layer.
		mMapLayer = null;
		mSymbol = null;
		isDrawSymbol = true;

		if(mapLayer instanceof GPKGMapLayer)
			mMapLayer = (GPKGMapLayer)mapLayer;

		invalidateViews();
	}

	public void setMapLayer(MapLayer mapLayer , Symbol symbol)
	{
		mMapLayer = null;
		mSymbol = null;
		isDrawSymbol = true;

		// A symbol given with a non-GPKG layer is dropped, so the view ends up empty.
		if(mapLayer instanceof GPKGMapLayer) {
			mMapLayer = (GPKGMapLayer)mapLayer;
			mSymbol = symbol;
			if (mSymbol == null) {
				isDrawSymbol = false;
			}
		}
		invalidateViews();
	}

	public void invalidateViews()
	{
		removeAllViews();

		if(getWidth() == 0)
			return;

		// mSymbol is only ever set together with a GPKG layer, so mMapLayer is non-null here. A
		// layer that is not loaded draws nothing at all, not even the placeholder.
		if(mSymbol != null && mMapLayer.isLoad())
			drawSymbol(mSymbol);
		else {
			if (mMapLayer != null && mMapLayer.isLoad()) {
				if (!isDrawSymbol) {
					drawNothing();
					return;
				}
				FeatureLayer featureLayer = mMapLayer.getFeatureLayer();

				if (featureLayer == null) {
					drawNothing();
					return;
				}

				// An IllegalArgumentException from reading the legend is shown as the placeholder
				// instead of being propagated.
				try {
					Legend<? extends Legend.Entry> legend = featureLayer.getLegend();
					if (legend == null || legend.isEmpty())
						drawNothing();
					else
						drawSymbols(legend);
				} catch (IllegalArgumentException exception) {
					drawNothing();
				}
			}
		}
	}

	private void drawSymbols(Legend<? extends Legend.Entry> legend)
	{
		int margin = (int)UiUtils.dipToPixel(getContext(), 3);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int itemWidth = mSymbolSize + margin;

		// Rounds to the nearest number of slots. Example: width 300, symbol 96 and margin 9 give
		// itemWidth 105, and count is (int)(2.857 + 0.5) = 3.
		int count = (int)((float)width / itemWidth + 0.5);

		// If the width of the view is not sufficient for all symbols,
		// then draw another symbol that looks like '...'
		if(legend.size() > count || (count == legend.size() && (float)width % itemWidth != 0)) {
			count--;
		}

		for(int i = 0; i < legend.size() && i < count; i++)
		{
			Legend.Entry entry = legend.get(i);

			// Create the image view
			ImageView imageView = createImageView();

			// Set the left margin
			if(i != 0) {
				LinearLayout.LayoutParams imageViewLayoutParams =
						(LinearLayout.LayoutParams)imageView.getLayoutParams();
				imageViewLayoutParams.setMargins(margin, 0, 0, 0);
			}

			// Set symbol
			imageView.setImageBitmap(entry.getBitmap(mSymbolSize, mSymbolSize));

			addView(imageView);
		}

		// True exactly when the slot loop stopped before the end of the legend.
		if(legend.size() > count) {
			TextView etcTextView = new TextView(getContext());
			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			textViewLayoutParams.setMargins(0, 0, 0, (int)UiUtils.dipToPixel(getContext(), 3));
			textViewLayoutParams.gravity = Gravity.BOTTOM;
			etcTextView.setLayoutParams(textViewLayoutParams);
			etcTextView.setPadding((int) UiUtils.dipToPixel(getContext(), 5), 0, 0, 0);
			etcTextView.setText("...");
			etcTextView.setTextScaleX(1.3f);
			etcTextView.setTextColor(UiUtils.getColor(getContext(), R.color.color_action_icon));
			etcTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getContext().getResources().getDimensionPixelSize(com.zenvozo.ade.R.dimen.font_size_p5));
			etcTextView.setTypeface(etcTextView.getTypeface(), Typeface.BOLD);
			addView(etcTextView);
		}
	}

	private void drawSymbol(Symbol symbol)
	{
		// The geometry type of the layer's feature class tells the symbol which kind of thumbnail
		// to render.
		Geometry.Type geometryType = mMapLayer.getFeatureClass().getGeometryType();

		// Create the image view
		ImageView imageView = createImageView();

		// Set symbol
		imageView.setImageBitmap(symbol.getThumbnail(mSymbolSize, mSymbolSize, geometryType));

		addView(imageView);
	}

	private void drawNothing(){
		// Create the image view
		ImageView imageView = createImageView();

		imageView.setImageResource(R.drawable.img_layer_properties_no_images_available);

		addView(imageView);
	}

	private ImageView createImageView()
	{
		// Each child is fixed at mSymbolSize square, centred without being scaled up, and made
		// non-clickable and non-focusable.
		ImageView imageView = new com.zenvozo.ade.ui.view.image.ImageView(getContext());

		imageView.setLayoutParams(new LinearLayout.LayoutParams(mSymbolSize, mSymbolSize));
		imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
		imageView.setClickable(false);
		imageView.setFocusable(false);
		imageView.setFocusableInTouchMode(false);
		imageView.setContentDescription(null);

		return imageView;
	}

}
