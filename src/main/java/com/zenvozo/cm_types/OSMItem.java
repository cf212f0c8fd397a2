/*
 * Represents the OpenStreetMap base map as an explorer item. The Builder matches the exact type
 * "osm" and wraps the source in an OSMSource, so getSource can cast it and the item's name is
 * fixed. The item supplies a bundled icon preview and static publisher details for its info.
 * Through createLayers it also supplies a single legend layer backed by an OsmMapLayer that uses
 * the shared tile rendering and cache parameters from AGSource.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.Info;
import com.zenvozo.carrymap.controls.core.explorer2.item.InfoItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;
import com.zenvozo.carrymap.sdk.osm.OsmMapLayer;
import com.zenvozo.cm_basic.LegendLayerImpl;

import java.util.Collections;
import java.util.List;

public class OSMItem extends ItemImpl implements InfoItem, LayerItem {
	public static final String TYPE = "osm";

	protected OSMItem(Source source) {
		super(source);
	}

	@Override
	public OSMSource getSource() {
		return (OSMSource) super.getSource();
	}

	@Override
	public Preview loadPreview(int width, int height) {
		BitmapSize size = new BitmapSize(width, height);
		Bitmap bitmap = BitmapUtils.decodeSampled(ADE.getResources(),
				R.drawable.img_catalog_world_osm, size);

		return new Preview(bitmap, false);
	}

	@Override
	public Info loadInfo() {
		// The title comes from OSMSource.getName, so it is the same fixed name for every pointer.
		Info info = new Info(getSource().getName());
		info.setPublisher("OpenStreetMap Community");
		info.setCompany("OpenStreetMap Foundation");
		info.setEmail("press@osmfoundation.org");
		info.setUrl("http://www.openstreetmap.org");
		info.setAdditionalInfo("OpenStreetMap is built by a community of mappers that contribute and maintain data about roads, trails, caf\u00e9s, railway stations, and much more, all over the world.");

		return info;
	}

	@Override
	public List<LegendLayer> createLayers() throws Exception {
		Source source = getSource();
		final String pointer = source.getPointer();
		final TileServiceRenderingParameters renderingParams = AGSource
				.createTileRenderingParameters();
		final int cacheSize = AGSource.createCacheParameters();

		MapLayer layer = new OsmMapLayer(pointer, renderingParams, cacheSize);

		String name = source.getName();
		// A null name becomes an empty string, so the layer title and the legend entry always get
		// a non-null value.
		if (name == null)
			name = "";
		String description = ADE.getString(R.string.frg_legend_base_layer_desc);

		// The same title and description go onto the layer's observables and into the legend
		// entry, so both carry identical text.
		layer.titleObservable.accept(name, true);
		layer.descriptionObservable.accept(description, true);

		return Collections.singletonList((LegendLayer) new LegendLayerImpl(
				source, layer, name, description));
	}

	public static class Builder implements
			com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder {
		@Override
		public boolean isSuitable(Source source) {
			// This check is case-sensitive, unlike the file item builders, so "OSM" is not
			// accepted.
			return OSMItem.TYPE.equals(source.getType());
		}

		@Override
		public OSMItem build(Source source) {
			if (!isSuitable(source))
				return null;

			Source OSMSource = source instanceof OSMSource ? source
					: new OSMSource(source);
			return new OSMItem(OSMSource);
		}

		private static final long serialVersionUID = 8381976593090622205L;
	}
}
