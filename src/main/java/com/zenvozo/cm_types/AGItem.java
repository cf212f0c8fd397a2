/*
 * Represents an ArcGIS service endpoint, identified by its pointer URL, as a catalog item that can
 * show a preview, report descriptive info and produce a map layer. Services listed in the app's
 * default-substrate string arrays get bundled thumbnails and bundled JSON metadata, found by
 * matching the pointer against the URL array. Other services are queried live through the AGS
 * client held by the AGSource. createLayers checks whether the service is a cached tile service or
 * an image service and builds the matching layer. The nested Builder turns any accepted source
 * into an AGSource of type "ags".
 */
package com.zenvozo.cm_types;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Pair;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.cache.Cache;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.Info;
import com.zenvozo.carrymap.controls.core.explorer2.item.InfoItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;
import com.zenvozo.carrymap.sdk.map.service.ToTileServiceParameters;
import com.zenvozo.carrymap.sdk.services.ags.AGS;
import com.zenvozo.carrymap.sdk.services.ags.image.AGSImageMapLayer;
import com.zenvozo.carrymap.sdk.services.ags.image.AGSImageService;
import com.zenvozo.carrymap.sdk.services.ags.model.data.Data;
import com.zenvozo.carrymap.sdk.services.ags.tile.AGSTileMapLayer;
import com.zenvozo.carrymap.sdk.services.ags.tile.AGSTileService;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_basic.CMBasicKt;
import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.web_utils.exception.ConnectionException;
import com.zenvozo.web_utils.exception.RequestException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

public class AGItem extends ItemImpl implements ShareItem, InfoItem, LayerItem {

    public static final String TYPE = "ags";

    protected AGItem(Source source) {
        super(source);
    }

    @Override
    public AGSource getSource() {
        return (AGSource) super.getSource();
    }

    @Override
    public Preview loadPreview(int measuredWidth, int measuredHeight) throws InterruptedException {
        BitmapSize size = new BitmapSize(measuredWidth, measuredHeight);

        try {
            AGSource source = getSource();

            // The cache key combines the source uid with the requested size, so each size is
            // cached separately.
            String key = size.clarifyKey(source.getUid());

            CMBasic.Application app = ((CMBasic.Application) ADE.getContext());
            Cache cache = app.getDiskImageCache();
            Bitmap bitmap = (Bitmap) cache.get(key);

            // The lookup order is disk cache, then bundled thumbnail, then a live request; only
            // the live result is written back to the cache.
            if (bitmap != null) {
                return new Preview(bitmap, false);
            }

            String[] uris = app.getResources().getStringArray(CMTypes.shared.getDefaultServices().getSubstrate_url());
            String[] previews = app.getResources().getStringArray(CMTypes.shared.getDefaultServices().getSubstrate_thumbnail());

            String preview = null;

            // The URL and thumbnail arrays are parallel: the thumbnail at the index of the
            // matching URL belongs to this service, and the first match wins.
            for (int i = 0; i < uris.length; i++) {
                if (uris[i].equals(source.getPointer())) {
                    preview = previews[i];
                    break;
                }
            }

            if (preview != null) {
                // The stored thumbnail is a drawable resource name, which is resolved to an id
                // before being decoded at the requested size.
                int idPreview = UiUtils.deserializeResource(app, new Pair<>(preview, "drawable"));

                bitmap = BitmapUtils.decodeSampled(ADE.getResources(), idPreview, size);

                return new Preview(bitmap, false);
            }
            bitmap = Reduction.assertNull(source.getAGS().getPreview(measuredWidth, measuredHeight));

            cache.put(key, bitmap);

            return new Preview(bitmap, false);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure returns the generic ArcGIS icon; this is the only path that passes
            // true to Preview.
            Bitmap bitmap = BitmapUtils.decodeSampled(ADE.getResources(),
                    R.drawable.img_catalog_file_arcgis, size);
            return new Preview(bitmap, true);
        }
    }


    @Override
    public CharSequence getDescription() {
        return getSource().getPointer();
    }

    @Override
    public String getShareType() {
        return "pointer";
    }

    @Override
    public Info loadInfo() throws Exception {
        // Bundled metadata is looked up first, but the service is still connected and its info
        // loaded, because the coordinate system is always taken from the live data.
        Info info = getResourceInfo(getSource());

        getSource().connect();

        AGS ags = getSource().getAGS();

        // Info that is already loaded is reused; otherwise one load is attempted, and a failed
        // load throws.
        if (!(ags.isLoadInfo() || ags.loadInfo()))
            throw new RequestException();

        if (info != null) {
            info.setCoordinateSystem(getCoordinateSystemName(ags));
            return info;
        }

        // Without bundled metadata, every field comes from the live service info and data.
        info = new Info(ags.getInfo().getName());
        info.setPublisher(ags.getData().getDocumentInfo().getAuthor());
        info.setUrl(ags.getInfo().getUrl());
        info.setCoordinateSystem(getCoordinateSystemName(ags));
        info.setAdditionalInfo(ags.getData().getDescription());
        info.setCopyrightText(ags.getData().getCopyrightText());

        return info;
    }

    public static Info getResourceInfo(Source source) {
        try {
            String[] uris = ADE.getResources().getStringArray(CMTypes.shared.getDefaultServices().getSubstrate_url());
            String[] infos = ADE.getResources().getStringArray(CMTypes.shared.getDefaultServices().getSubstrate_info());

            String info = null;

            // The loop has no break, so if a URL appears twice, the last matching entry is used.
            for (int i = 0; i < uris.length; i++) {
                if (uris[i].equals(source.getPointer())) {
                    info = infos[i];
                }
            }

            if (info == null)
                return null;

            // The info entry names a raw resource holding the service's JSON description.
            int id = UiUtils.deserializeResource(ADE.getContext(), new Pair<>(info, "raw"));

            Data data = getData(id);

            if (data == null)
                return null;

            Info result = new Info(data.getDocumentInfo().getTitle());
            result.setPublisher(data.getDocumentInfo().getAuthor());
            result.setAdditionalInfo(data.getDescription());
            result.setCopyrightText(data.getCopyrightText());

            return result;

        } catch (Exception e) {
            return null;
        }
    }

    private String getCoordinateSystemName(AGS ags) {
        // The wkid of the service's spatial reference is turned back into a SpatialReference to
        // obtain a readable coordinate system name.
        int epsg = ags.getData().getSpatialReference().getWkid();
        return CMBasicKt.getInfo(new SpatialReference(epsg));
    }

    /**
     * Reads a raw resource as UTF-8 text in 1024-character chunks and parses it with Gson into
     * Data. It returns null on any failure, including a missing resource or malformed JSON.
     */
    private static Data getData(int resourceInt) {
        try {
            Resources resourcesObj = ADE.getResources();
            InputStream inStreamObj = resourcesObj.openRawResource(resourceInt);
            Writer write = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader read =
                        new BufferedReader(new InputStreamReader(inStreamObj, "UTF-8"));
                int n;
                while ((n = read.read(buffer)) != -1) {
                    write.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed even when reading fails.
                inStreamObj.close();
            }

            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.fromJson(write.toString(), Data.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<LegendLayer> createLayers() throws Exception {
        AGSource source = getSource();
        MapLayer layer;
        AGS ags = source.getAGS();
        boolean isSingleFused;
        try {
            source.connect();
            // A single fused map cache means the service serves pre-rendered tiles, so the tile
            // layer is used; otherwise the service is treated as an image service rendered into
            // tiles.
            isSingleFused = ags.getData().isSingleFusedMapCache();
        } catch (ConnectionException e) {
            if (new AGSTileService(source.getPointer()).connect()) {
                isSingleFused = true;
            } else {
                if (new AGSImageService(source.getPointer()).connect()) {
                    isSingleFused = false;
                } else {
                    throw new ConnectionException();
                }
            }
        }
        TileServiceRenderingParameters tileServiceRenderingParameters = AGSource.createTileRenderingParameters();
        int cacheMemorySize = AGSource.createCacheParameters();
        if (isSingleFused) {
            layer = new AGSTileMapLayer(source.getPointer(), tileServiceRenderingParameters, cacheMemorySize);
        } else {
            ToTileServiceParameters toTileServiceParameters = AGSource.createToTileParameters();
            layer = new AGSImageMapLayer(source.getPointer(), toTileServiceParameters, tileServiceRenderingParameters, cacheMemorySize);
        }
        // The item's own name is replaced by the bundled title when the service has bundled
        // metadata.
        String name = getName().toString();
        Info info = getResourceInfo(source);
        if (info != null)
            name = info.getName();

        String description = ADE.getString(R.string.frg_legend_base_layer_desc);

        layer.titleObservable.accept(name, true);
        layer.descriptionObservable.accept(description, true);
        // Exactly one legend layer is returned, carrying the same name and description that were
        // given to the map layer.
        return Collections.singletonList(new LegendLayerImpl(source, layer, name, description));
    }

    public static class Builder implements ItemBuilder {
        private static final long serialVersionUID = -8845958275346147243L;

        @Override
        public boolean isSuitable(Source source) {
            String sourceType = source.getType();
            // Accepts the generic, tile and image ArcGIS type strings.
            return "ags".equals(sourceType)
                    || "ags_tile".equals(sourceType)
                    || "ags_image".equals(sourceType);
        }

        @Override
        public AGItem build(Source source) {
            if (!isSuitable(source))
                return null;

            // A source of the tile or image type, or of another class, is replaced by an AGSource
            // with the same pointer and type "ags", so getSource can always cast to AGSource.
            if (!(source instanceof AGSource) || !"ags".equals(source.getType()))
                source = new AGSource(source.getPointer(), "ags");

            return new AGItem(source);
        }
    }

}
