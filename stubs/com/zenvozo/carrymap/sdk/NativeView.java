// Stand-in for the map engine's native functions of the map view: location and image service renderers, map
// and image services, and the features their identify finds. Native inherits these (Native -> NativeView ->
// NativeMap); each works on the engine objects of internal.*.
package com.zenvozo.carrymap.sdk;

import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Crs;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.ImageRendererObject;
import com.zenvozo.carrymap.sdk.internal.LocationObject;
import com.zenvozo.carrymap.sdk.internal.ServiceFeature;
import com.zenvozo.carrymap.sdk.internal.ServiceObject;
import com.zenvozo.carrymap.sdk.internal.Shape;
import com.zenvozo.carrymap.sdk.internal.TileServiceObject;
import com.zenvozo.carrymap.sdk.internal.ViewController;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeView extends NativeMap {
    protected NativeView() {
    }

    // ---- location renderer (engine object: internal.LocationObject)

    private static LocationObject location(long handle) {
        return Handles.get(handle, LocationObject.class);
    }

    public static long LocationRendererCreate(long mapController) {
        return Handles.put(new LocationObject(Handles.get(mapController, ViewController.class)));
    }

    public static void LocationRendererSetLocation(long handle, double latitude, double longitude, double bearing,
                                                   double accuracy) {
        LocationObject object = location(handle);
        object.latitude = latitude;
        object.longitude = longitude;
        object.bearing = bearing;
        object.accuracy = accuracy;
        object.refresh();
    }

    public static int LocationRendererGetFillColor(long handle) {
        return location(handle).fillColor;
    }

    public static void LocationRendererSetFillColor(long handle, int color) {
        location(handle).fillColor = color;
        location(handle).refresh();
    }

    public static int LocationRendererGetOutlineColor(long handle) {
        return location(handle).outlineColor;
    }

    public static void LocationRendererSetOutlineColor(long handle, int color) {
        location(handle).outlineColor = color;
        location(handle).refresh();
    }

    /** A new reference to the marker symbol, or 0. */
    public static long LocationRendererGetMarkerSymbol(long handle) {
        long symbol = location(handle).symbol;
        return symbol == 0 ? 0 : Handles.addRef(symbol);
    }

    public static void LocationRendererSetMarkerSymbol(long handle, long symbol) {
        location(handle).setSymbol(symbol);
        location(handle).refresh();
    }

    // ---- image service renderer (engine object: internal.ImageRendererObject)

    private static ImageRendererObject imageRenderer(long handle) {
        return Handles.get(handle, ImageRendererObject.class);
    }

    public static long ImageServiceRendererCreate(long service, long mapController, int fadeoutModel) {
        return Handles.put(new ImageRendererObject(service(service), Handles.get(mapController, ViewController.class),
                fadeoutModel));
    }

    public static int[] ImageServiceRendererGetLayerIds(long handle) {
        return imageRenderer(handle).layerIds.clone();
    }

    public static void ImageServiceRendererSetLayerIds(long handle, int[] ids) {
        imageRenderer(handle).layerIds = ids.clone();
        imageRenderer(handle).refresh();
    }

    public static float ImageServiceRendererGetQuality(long handle) {
        return imageRenderer(handle).quality;
    }

    public static void ImageServiceRendererSetQuality(long handle, float quality) {
        imageRenderer(handle).quality = quality;
    }

    /** A new reference to the layer's definition (a QueryFilter), or 0. */
    public static long ImageServiceRendererGetLayerDef(long handle, int layerId) {
        Long filter = imageRenderer(handle).layerDefs.get(layerId);
        return filter == null ? 0 : Handles.addRef(filter);
    }

    public static void ImageServiceRendererSetLayerDef(long handle, int layerId, long queryFilter) {
        imageRenderer(handle).setLayerDef(layerId, queryFilter);
        imageRenderer(handle).refresh();
    }

    public static void ImageServiceRendererClearLayerDefs(long handle) {
        imageRenderer(handle).clearLayerDefs();
        imageRenderer(handle).refresh();
    }

    public static void ImageServiceRendererRefresh(long handle) {
        imageRenderer(handle).refresh();
    }

    public static boolean ImageServiceRendererGetTrackingMode(long handle) {
        return imageRenderer(handle).trackingMode;
    }

    public static void ImageServiceRendererSetTrackingMode(long handle, boolean trackingMode) {
        imageRenderer(handle).trackingMode = trackingMode;
    }

    public static int ImageServiceRendererGetRequestMode(long handle) {
        return imageRenderer(handle).requestMode;
    }

    public static void ImageServiceRendererSetRequestMode(long handle, int mode) {
        imageRenderer(handle).requestMode = mode;
    }

    public static int ImageServiceRendererGetTimeout(long handle) {
        return imageRenderer(handle).timeout;
    }

    public static void ImageServiceRendererSetTimeout(long handle, int timeout) {
        imageRenderer(handle).timeout = timeout;
    }

    // ---- map services (engine object: internal.ServiceObject)

    private static ServiceObject service(long handle) {
        return Handles.get(handle, ServiceObject.class);
    }

    public static String MapServiceGetName(long handle) {
        return service(handle).name;
    }

    public static String MapServiceGetDescription(long handle) {
        return service(handle).description;
    }

    public static boolean MapServiceIsValid(long handle) {
        ServiceObject service = service(handle);
        return service != null && service.isValid();
    }

    public static double[] MapServiceGetInitialExtent(long handle) {
        ServiceObject service = service(handle);
        return (service.initialExtent != null ? service.initialExtent : service.fullExtent).clone();
    }

    public static double[] MapServiceGetFullExtent(long handle) {
        return service(handle).fullExtent.clone();
    }

    public static int MapServiceGetUnits(long handle) {
        return service(handle).units();
    }

    /** A new spatial reference handle, 0 when unknown. */
    public static long MapServiceGetSpatialReference(long handle) {
        return Handles.put(service(handle).crs);
    }

    /** A cursor (handle) over the features at the position, or 0 when the service can't identify. */
    public static long MapServiceIdentifyPosition(long handle, long geometry, long spatialReference, double x, double y,
                                                  double planarScale, int width, int height, int dpi, int tolerance,
                                                  boolean returnGeometry, int[] layerIds, Object[] layerDefs,
                                                  Object[] layers, int identifyType, boolean topmostOnly,
                                                  boolean reserved1, boolean reserved2, long trackCancel,
                                                  Object reserved3, Object reserved4, int reserved5,
                                                  boolean reserved6, int reserved7, int[] reserved8) {
        ServiceObject service = service(handle);
        if (service == null)
            return 0;
        ServiceObject.IdentifyRequest request = new ServiceObject.IdentifyRequest();
        request.geometry = Handles.get(geometry, Shape.class);
        request.crs = Handles.get(spatialReference, Crs.class);
        request.x = x;
        request.y = y;
        request.planarScale = planarScale;
        request.width = width;
        request.height = height;
        request.dpi = dpi;
        request.tolerance = tolerance;
        request.returnGeometry = returnGeometry;
        request.layerIds = layerIds;
        request.layerDefs = layerDefs;
        request.layers = layers;
        request.identifyType = identifyType;
        request.topmostOnly = topmostOnly;
        request.cancel = Handles.get(trackCancel, Cancel.class);
        List<ServiceFeature> features = new ArrayList<>(service.identify(request));
        if (topmostOnly && features.size() > 1)
            features.subList(1, features.size()).clear();
        return Handles.put(new ServiceFeature.Cursor(features));
    }

    public static long MapServiceFeatureCursorNextFeature(long handle) {
        return Handles.put(Handles.get(handle, ServiceFeature.Cursor.class).next());
    }

    private static ServiceFeature feature(long handle) {
        return Handles.get(handle, ServiceFeature.class);
    }

    public static Object[] MapServiceFeatureGetAttributes(long handle) {
        return feature(handle).attributes.clone();
    }

    public static Object MapServiceFeatureGetOid(long handle) {
        return feature(handle).oid;
    }

    /** A new geometry handle (taken over by Geometry(handle, sr)), 0 without a geometry. */
    public static long MapServiceFeatureGetGeometry(long handle) {
        Shape shape = feature(handle).shape;
        return shape == null ? 0 : Handles.put(shape.copy());
    }

    public static long MapServiceFeatureGetSpatialReference(long handle) {
        return Handles.put(feature(handle).crs);
    }

    public static int MapServiceLayerFeatureGetLayerId(long handle) {
        return feature(handle).layerId;
    }

    public static String MapServiceLayerFeatureGetLayerName(long handle) {
        return feature(handle).layerName;
    }

    public static String MapServiceLayerFeatureGetName(long handle) {
        return feature(handle).name;
    }

    public static String MapServiceLayerFeatureGetDisplayFieldName(long handle) {
        return feature(handle).displayFieldName;
    }

    // ---- image services

    /** A Bitmap of the extent in the spatial reference at the size. */
    public static Object ImageServiceRequestImage(long handle, double xMin, double yMin, double xMax, double yMax,
                                                  long spatialReference, int width, int height, int dpi, int[] layerIds,
                                                  Object[] layerDefs, Object[] displayFields, long trackCancel,
                                                  Object reserved1, Object reserved2, int reserved3) {
        return service(handle).requestImage(new double[]{xMin, yMin, xMax, yMax},
                Handles.get(spatialReference, Crs.class), width, height, dpi, layerIds,
                Handles.get(trackCancel, Cancel.class));
    }

    /** A tile service over the image service with the scales (resolutions computed from them). */
    public static long ImageServiceToTileService4(long handle, long spatialReference, double originX, double originY,
                                                  int dpi, int tileSize, double[] scales, int[] layerIds,
                                                  Object[] layerDefs, boolean compress) {
        return ImageServiceToTileService5(handle, spatialReference, originX, originY, dpi, tileSize, scales, null,
                layerIds, layerDefs, compress);
    }

    public static long ImageServiceToTileService5(long handle, long spatialReference, double originX, double originY,
                                                  int dpi, int tileSize, double[] scales, double[] resolutions,
                                                  int[] layerIds, Object[] layerDefs, boolean compress) {
        ServiceObject service = service(handle);
        if (service == null)
            return 0;
        return Handles.put(new TileServiceObject(service, Handles.get(spatialReference, Crs.class), originX, originY,
                dpi, tileSize, scales, resolutions, layerIds));
    }
}
