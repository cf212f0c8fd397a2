/*
 * Represents a base map choice that becomes a single legend layer with priority 0. The
 * three-argument constructor marks a default substrate with a bundled thumbnail. The two-argument
 * constructor marks a non-default substrate whose preview is fetched through AGSource.
 * createLayers picks the map layer class from the source type. If the cache size setting is
 * nonzero, it passes the shared rendering and cache parameters; otherwise it passes only the
 * pointer.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;
import com.zenvozo.carrymap.sdk.map.service.ToTileServiceParameters;
import com.zenvozo.carrymap.sdk.osm.OsmMapLayer;
import com.zenvozo.carrymap.sdk.services.ags.tile.AGSTileMapLayer;
import com.zenvozo.carrymap.sdk.services.wms.WMSImageMapLayer;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_basic.LegendLayerImpl;

import java.util.Collections;
import java.util.List;

public class Substrate extends ItemImpl implements LayerItem {
	private final Source source;

	private final String name;
	private final int thumbnail;
	private final boolean isDefault;

	public Substrate(Source source, String name, int thumbnail) {
		super(source);

		this.source = source;
		this.name = name;
		this.thumbnail = thumbnail;
		this.isDefault = true;
	}

	public Substrate(Source source, String name) {
		super(source);

		this.source = source;
		this.name = name;
		this.thumbnail = 0;
		this.isDefault = false;
	}

	@Override
	public Preview loadPreview(int width, int height) {
		Bitmap bitmap = null;

		BitmapSize size = new BitmapSize(width, height);
		// A zero thumbnail, as set by the two-argument constructor, means the image comes from the
		// source, which must then be an AGSource or the cast fails.
		if (thumbnail != 0) {
			bitmap = BitmapUtils.decodeSampled(ADE.getResources(), thumbnail,
					size);
		} else {
			try {
				bitmap = ((AGSource) source).getAGSThumbnail(width, height);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still detect the interruption. The
				// preview is then built with a null bitmap.
				Thread.currentThread().interrupt();
			}
		}

		return new Preview(bitmap, true);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<LegendLayer> createLayers() throws Exception {
		// The rendering and cache parameters are computed up front, even when a branch ends up
		// using a pointer-only constructor.
		Source source = getSource();
		final TileServiceRenderingParameters renderingParams = AGSource
				.createTileRenderingParameters();
		final int cacheSize = AGSource.createCacheParameters();

		// Type "osm" gives an OsmMapLayer, the type string "WMS_ITEM" gives a WMSImageMapLayer,
		// and any other type falls through to an AGSTileMapLayer.
		if (OSMItem.TYPE.equals(source.getType())) {
			OsmMapLayer layer;
			// A cache size setting of 0 selects the constructor without rendering or cache
			// parameters.
			if (CMBasic.getSettings().getCacheSize() != 0)
				layer = new OsmMapLayer(source.getPointer(), renderingParams,
						cacheSize);
			else
				layer = new OsmMapLayer(source.getPointer());
			layer.setPriority(0);

			String description = ADE
					.getString(R.string.frg_legend_base_layer_desc);

			// The title uses this item's own name, not the name the source reports.
			layer.titleObservable.accept(name, true);
			layer.descriptionObservable.accept(description, true);

			return Collections.singletonList((LegendLayer) new LegendLayerImpl(
					source, layer, name, description));
		} else if (Place.Type.WMS_ITEM.name().equals(source.getType())) {
			WMSImageMapLayer layer;

			// Only when the cache size is nonzero does the WMS layer also get parameters for
			// turning its images into tiles.
			if (CMBasic.getSettings().getCacheSize() != 0) {
				ToTileServiceParameters toTileParameters = AGSource
						.createToTileParameters();

				layer = new WMSImageMapLayer(source.getPointer(),
						toTileParameters, renderingParams, cacheSize);
			} else
				layer = new WMSImageMapLayer(source.getPointer());

			layer.setPriority(0);

			String description = ADE
					.getString(R.string.frg_legend_base_layer_desc);

			layer.titleObservable.accept(name, true);
			layer.descriptionObservable.accept(description, true);

			return Collections.singletonList((LegendLayer) new LegendLayerImpl(
					source, layer, name, description));
		} else {
			AGSTileMapLayer layer;
			if (CMBasic.getSettings().getCacheSize() != 0)
				layer = new AGSTileMapLayer(source.getPointer(),
						renderingParams, cacheSize);
			else
				layer = new AGSTileMapLayer(source.getPointer());
			layer.setPriority(0);

			String description = ADE
					.getString(R.string.frg_legend_base_layer_desc);

			layer.titleObservable.accept(name, true);
			layer.descriptionObservable.accept(description, true);

			return Collections.singletonList((LegendLayer) new LegendLayerImpl(
					source, layer, name, description));
		}
	}

	public boolean isDefault() {
		return isDefault;
	}

	private static double getQuality(double size) {
		DisplayMetrics displayMetrics = ADE.getContext().getResources()
				.getDisplayMetrics();

		// screen density is capped at 326 dpi
		return (150.0 - size) / (Math.min(326, displayMetrics.densityDpi) - size);
	}
}
