// Stand-in for the map engine's native functions of cartography: symbols (engine object internal.SymbolDef)
// and the maker's map files (map catalogs, see internal.MapFile). NativeMap inherits these.
package com.zenvozo.carrymap.sdk;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.GroupLayer;
import com.zenvozo.carrymap.sdk.carto.Layer;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.MapFile;
import com.zenvozo.carrymap.sdk.internal.SearchSource;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class NativeCarto extends NativeData {
    protected NativeCarto() {
    }

    // ---- symbols

    public static long SimpleMarkerSymbolCreate() {
        SymbolDef def = new SymbolDef(SymbolDef.SIMPLE_MARKER);
        def.size = 2;
        return Handles.put(def);
    }

    public static int SimpleMarkerSymbolGetStyle(long handle) {
        return SymbolDef.of(handle).style;
    }

    public static void SimpleMarkerSymbolSetStyle(long handle, int style) {
        SymbolDef.of(handle).style = style;
    }

    /** A new handle to the marker's fill symbol, or 0 without one. */
    public static long SimpleMarkerSymbolGetFillSymbol(long handle) {
        SymbolDef fill = SymbolDef.of(handle).fill;
        return fill == null ? 0 : Handles.putWeak(fill);
    }

    public static void SimpleMarkerSymbolSetFillSymbol(long handle, long fill) {
        SymbolDef.of(handle).fill = SymbolDef.of(fill);
    }

    public static int LineSymbolExGetCapType(long handle) {
        return SymbolDef.of(handle).cap;
    }

    public static void LineSymbolExSetCapType(long handle, int type) {
        SymbolDef.of(handle).cap = type;
    }

    public static int LineSymbolExGetJoinType(long handle) {
        return SymbolDef.of(handle).join;
    }

    public static void LineSymbolExSetJoinType(long handle, int type) {
        SymbolDef.of(handle).join = type;
    }

    // ---- map catalogs (the maker's map files; the stand-in's container: internal.MapFile)

    /** Throws when the file is not a map file. */
    public static long MapCatalogOpen(String path) {
        return Handles.put(new MapFile(path));
    }

    public static int MapCatalogGetProtectionFlags(long handle) {
        return MapFile.of(handle).flags();
    }

    public static int MapCatalogAuthorize(long handle, String password, String deviceId) {
        return MapFile.of(handle).authorize(password, deviceId);
    }

    public static int MapCatalogAuthorize2(long handle, byte[] key) {
        return MapFile.of(handle).authorizeByKey(key);
    }

    /** 1 once the data is open (authorized), else 0. */
    public static int MapCatalogGetState(long handle) {
        return MapFile.of(handle).isOpen() ? 1 : 0;
    }

    public static int MapCatalogGetFileVersion(long handle) {
        return MapFile.of(handle).version();
    }

    public static String MapCatalogGetUid(long handle) {
        return MapFile.of(handle).uid();
    }

    public static GregorianCalendar MapCatalogGetFromDate(long handle) {
        return MapFile.of(handle).date("validFrom");
    }

    public static GregorianCalendar MapCatalogGetToDate(long handle) {
        return MapFile.of(handle).date("validTo");
    }

    /** A PropertySet handle of the map's descriptive fields. */
    public static long MapCatalogLoadMetaInfo(long handle, int reserved, Object options) {
        return Handles.put(MapFile.of(handle).metaInfo());
    }

    /** A stream handle of the preview image (0 without one); every size is the one picture. */
    public static long MapCatalogLoadPreview(long handle, int reserved, int imageType, Object options) {
        return Handles.put(MapFile.of(handle).entry(MapFile.PREVIEW));
    }

    public static long MapCatalogLoadLogo(long handle, int reserved, Object options) {
        return Handles.put(MapFile.of(handle).entry(MapFile.LOGO));
    }

    /** A workspace handle of the map's GeoPackage; throws unless the catalog is authorized. */
    public static long MapCatalogGetWorkspace(long handle) {
        return Handles.put(MapFile.of(handle).openData());
    }

    /** A handle of the map (a carto Map) with a layer for each data set; throws unless the catalog is authorized. */
    public static long MapCatalogLoadMap(long handle, int reserved, String locale) {
        return Handles.put(MapFile.of(handle).loadMap());
    }

    /** A search handle over the map's feature layers (one definition, named after the map); throws unless authorized. */
    public static long MapCatalogGetSearchWorkspace(long handle, int reserved, String locale) {
        com.zenvozo.carrymap.sdk.carto.Map map = MapFile.of(handle).loadMap();
        List<FeatureLayer> layers = new ArrayList<>();
        addFeatureLayers(map.getLayers(), layers);
        return SearchSource.create(map.getName(), layers);
    }

    private static void addFeatureLayers(List<Layer> from, List<FeatureLayer> to) {
        for (Layer layer : from) {
            if (layer instanceof FeatureLayer)
                to.add((FeatureLayer) layer);
            else if (layer instanceof GroupLayer)
                addFeatureLayers(((GroupLayer) layer).getLayers(), to);
        }
    }
}
