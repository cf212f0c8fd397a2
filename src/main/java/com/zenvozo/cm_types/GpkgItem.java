/*
 * Explorer item for a single layer stored inside a GeoPackage, built for sources of type
 * "gpkg_layer". The builder can also require a geometry type. createLayers opens a GPKGMapLayer on
 * the source pointer, gives it a title and description, and wraps it in exactly one legend layer.
 * The item is shared with the "gpkg" share type.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.GpkgSource;
import com.zenvozo.cm_basic.LegendLayerImpl;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class GpkgItem extends ItemImpl implements ShareItem, LayerItem {

    /**
     * Compared case-sensitively here, unlike Gpkg.TYPE.
     */
    public static final String TYPE = "gpkg_layer";

    protected GpkgItem(Source source) {
        super(source);
    }

    @Override
    public GpkgSource getSource() {
        return (GpkgSource) super.getSource();
    }

    @Override
    public Preview loadPreview(int width, int height) {
        BitmapSize previewSize = new BitmapSize(width, height);
        Bitmap preview = BitmapUtils.decodeSampled(ADE.getResources(),
                R.drawable.img_catalog_file_layer, previewSize);
        return new Preview(preview, true);
    }

    @Override
    public CharSequence getDescription() {
        String fileName = getSource().getFile().getName();
        // The description names the GeoPackage file that holds the layer.
        return ADE.getString(R.string.txt_layer_belongs_to_gpkg, fileName);
    }

    public static class Builder implements ItemBuilder {
        private static final long serialVersionUID = -3654580429776973151L;
        /**
         * When null, any geometry type is accepted.
         */
        private final Geometry.Type geometryType;

        public Builder() {
            this(null);
        }

        public Builder(Geometry.Type geometryType) {
            this.geometryType = geometryType;
        }

        @Override
        public boolean isSuitable(Source source) {
            if (!TYPE.equals(source.getType())) return false;
            if (geometryType == null) return true;
            // Non-GpkgSource sources are wrapped so their geometry type can be read for the
            // comparison.
            GpkgSource gpkgSource = source instanceof GpkgSource ? (GpkgSource) source : new GpkgSource(source);
            return geometryType.equals(gpkgSource.getGeometryType());
        }

        @Override
        public GpkgItem build(Source source) {
            if (!isSuitable(source)) return null;
            GpkgSource gpkgSource = source instanceof GpkgSource ? (GpkgSource) source : new GpkgSource(source);

            return new GpkgItem(gpkgSource);
        }
    }

    @Override
    public String getShareType() {
        return "gpkg";
    }

    @Override
    public List<LegendLayer> createLayers() throws Exception {
        GpkgSource source = getSource();
        // Reached when the GeoPackage the source points at does not exist.
        if (!source.exists()) throw new IOException();
        MapLayer mapLayer = new GPKGMapLayer(source.getPointer());
        String name = mapLayer.getName();

        if (name == null) {
            // Used when the map layer reports no name of its own.
            name = source.getDataSetName();
        }

        String description = getDescription().toString();

        // Pushes the chosen title and the item description onto the map layer's observables before
        // it is wrapped.
        mapLayer.titleObservable.accept(name, true);
        mapLayer.descriptionObservable.accept(description, true);

        return Collections.<LegendLayer>singletonList(new LegendLayerImpl(source, mapLayer, name, description));
    }
}
