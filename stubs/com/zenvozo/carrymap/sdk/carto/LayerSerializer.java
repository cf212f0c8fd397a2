// Stand-in for the map engine's LayerSerializer: keeps a feature layer's style (renderers, symbols, field
// settings, ...) in the GeoPackage of its feature class, in a table of its own: cm_layer_properties
// (table_name TEXT PRIMARY KEY, layer BLOB: the serialized FeatureLayer). A class with none saved gets a default.
package com.zenvozo.carrymap.sdk.carto;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.LineSymbolEx;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class LayerSerializer {
    public static final String TABLE = "cm_layer_properties";
    /** The color of the symbol a layer without a saved style gets. */
    private static final int DEFAULT_COLOR = 0xFF1E88E5;

    private LayerSerializer() {
    }

    /** The layer saved for the feature class, or (none saved) a new one that draws every feature with one default symbol. */
    public static FeatureLayer load(FeatureClass featureClass) {
        FeatureLayer layer = saved(featureClass);
        if (layer != null)
            return layer;
        layer = new FeatureLayer(featureClass.getName());
        layer.setFeatureClass(featureClass);
        SimpleSymbolAssigner assigner = new SimpleSymbolAssigner();
        assigner.setLabel(featureClass.getName());
        assigner.setSymbol(defaultSymbol(featureClass));
        ShapeRenderer renderer = new ShapeRenderer();
        renderer.setSymbolAssigner(assigner);
        layer.addRenderer(renderer);
        return layer;
    }

    /** The layer of the feature class, as load gives it. */
    public static FeatureLayer obtain(FeatureClass featureClass) {
        return load(featureClass);
    }

    /** The layer saved in the feature class's GeoPackage, bound to it; null when none is saved. */
    private static FeatureLayer saved(FeatureClass featureClass) {
        GpkgTable table = featureClass.table();
        if (table == null || !table.gpkg.has(TABLE))
            return null;
        byte[] bytes;
        try (android.database.Cursor c = table.gpkg.db().rawQuery("SELECT layer FROM " + TABLE
                + " WHERE table_name = ? COLLATE NOCASE", new String[]{featureClass.getName()})) {
            if (!c.moveToFirst() || c.isNull(0))
                return null;
            bytes = c.getBlob(0);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            FeatureLayer layer = (FeatureLayer) in.readObject();
            layer.setFeatureClass(featureClass);
            return layer;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    private static Symbol defaultSymbol(FeatureClass featureClass) {
        switch (featureClass.getGeometryType()) {
            case POLYLINE:
                SimpleLineSymbol line = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, DEFAULT_COLOR, 0.7,
                        LineSymbolEx.JoinType.ROUND);
                line.setCapType(LineSymbolEx.CapType.ROUND);
                return line;
            case POLYGON:
                SimpleFillSymbol fill = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, DEFAULT_COLOR & 0x66FFFFFF);
                fill.setOutlineSymbol(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, DEFAULT_COLOR, 0.3,
                        LineSymbolEx.JoinType.ROUND));
                return fill;
            default:
                SimpleMarkerSymbol marker = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, DEFAULT_COLOR, 3);
                marker.setOutline(true);
                marker.setOutlineColor(0xFFFFFFFF);
                return marker;
        }
    }

    /** Saves the layer in its feature class's GeoPackage (replacing what was saved); other data sources keep no style. */
    public static void save(FeatureLayer layer) {
        FeatureClass featureClass = layer.getFeatureClass();
        if (featureClass == null)
            throw new IllegalStateException("The layer has no feature class");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(layer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        GpkgTable table = featureClass.table();
        if (table == null)
            return;
        SQLiteDatabase db = table.gpkg.db();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (table_name TEXT NOT NULL PRIMARY KEY COLLATE NOCASE, layer BLOB)");
        ContentValues values = new ContentValues();
        values.put("table_name", featureClass.getName());
        values.put("layer", bytes.toByteArray());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
