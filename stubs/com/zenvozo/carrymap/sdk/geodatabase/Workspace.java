// Stand-in for the map engine's Workspace: a store of datasets (tables and feature classes). Its handle refers
// to the engine workspace (internal.GeoPackage, or internal.ShapeFolder for shapefiles).
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.GeoPackage;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;
import com.zenvozo.carrymap.sdk.internal.Handles;

public class Workspace extends RCNativeObject {
    private static volatile Workspace global;

    protected Workspace(long handle) {
        super(handle);
    }

    /** Wraps an engine workspace handle. */
    public static Workspace create(long handle) {
        if (handle == 0)
            return null;
        return Handles.get(handle) instanceof GeoPackage ? new GPKGWorkspace(handle) : new Workspace(handle);
    }

    /** The workspace the engine reads shared data from while a map loads; null for none. */
    public static void setGlobal(Workspace workspace) {
        global = workspace;
    }

    public static Workspace getGlobal() {
        return global;
    }

    /** Lets the files of the engine's open workspaces be deleted or replaced (see GeoPackage.forgetAll). */
    public static void clearWorkspace(boolean force) {
        GeoPackage.forgetAll();
    }

    protected GeoPackage gpkg() {
        return Handles.get(getHandle(), GeoPackage.class);
    }

    @Override
    protected void onDispose() {
        GeoPackage gpkg = gpkg();
        super.onDispose();
        if (gpkg != null)
            gpkg.release();
    }

    public String[] getDataSetNames() {
        GeoPackage gpkg = gpkg();
        return gpkg == null ? new String[0] : gpkg.dataSetNames();
    }

    /** The dataset (a FeatureClass when it has geometry, else a Table); null when there is none of that name. */
    public Table openDataSet(String name) {
        GeoPackage gpkg = gpkg();
        GpkgTable table = gpkg == null ? null : gpkg.openTable(name);
        if (table == null)
            return null;
        return Table.of(table);
    }

    public FeatureClass createFeatureClass(String name, Field[] fields, Geometry.Type type, SpatialReference spatialReference,
                                           Envelope extent, boolean hasZ, boolean hasM, boolean reserved) {
        GeoPackage gpkg = gpkg();
        double[] e = extent == null || extent.isEmpty() ? null
                : SpatialReference.project(extent, spatialReference == null ? SpatialReference.unknown() : spatialReference);
        GpkgTable table = gpkg.createTable(name, fields, type.getIndex(), Geodesy.crs(spatialReference), e, hasZ, hasM);
        return (FeatureClass) Table.of(table);
    }

    public Table createTable(String name, Field[] fields) {
        GeoPackage gpkg = gpkg();
        GpkgTable table = gpkg.createTable(name, fields, Geometry.Type.EMPTY.getIndex(), null, null, false, false);
        return Table.of(table);
    }

    public boolean dropDataSet(String name) {
        GeoPackage gpkg = gpkg();
        return gpkg != null && gpkg.dropTable(name);
    }

    /** The characters that quote names in this workspace's queries (opening, closing). */
    public byte[] getSpecialCharacters() {
        GeoPackage gpkg = gpkg();
        return gpkg == null ? new byte[]{'"', '"'} : gpkg.specialCharacters();
    }
}
