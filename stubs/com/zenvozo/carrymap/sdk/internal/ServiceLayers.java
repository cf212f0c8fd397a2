// Part of the map engine stand-in: what the map layers of services share: the spatial reference and extent of
// their engine service object.
package com.zenvozo.carrymap.sdk.internal;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.map.service.ToTileServiceParameters;

public final class ServiceLayers {
    private ServiceLayers() {
    }

    /** The service's spatial reference (unknown before it loads). */
    public static SpatialReference spatialReference(ServiceObject service) {
        return service == null || service.crs == null ? SpatialReference.unknown()
                : new SpatialReference(Handles.put(service.crs));
    }

    /** The service's full extent (empty before it loads). */
    public static Envelope fullExtent(ServiceObject service) {
        if (service == null || Double.isNaN(service.fullExtent[0]))
            return Envelope.empty();
        return new Envelope(service.fullExtent, spatialReference(service));
    }

    /**
     * The service's images cut into cached tiles as the parameters say (origin: theirs, else the top left of the
     * full extent), showing the layers of the ids (null: the service's own choice).
     */
    public static TileServiceObject toTiles(ServiceObject service, ToTileServiceParameters parameters, int[] layerIds) {
        GeoPoint origin = parameters.getOrigin();
        double x = origin != null ? origin.x : service.fullExtent[0], y = origin != null ? origin.y : service.fullExtent[3];
        if (Double.isNaN(x)) {
            x = -TileGrid.WEB_ORIGIN;
            y = TileGrid.WEB_ORIGIN;
        }
        double[] scales = new double[parameters.getScales().size()];
        for (int i = 0; i < scales.length; i++)
            scales[i] = parameters.getScales().get(i);
        double[] resolutions = null;
        if (parameters.getResolutions().size() == scales.length) {
            resolutions = new double[scales.length];
            for (int i = 0; i < scales.length; i++)
                resolutions[i] = parameters.getResolutions().get(i);
        }
        return new TileServiceObject(service, service.crs, x, y, parameters.getDpi(), parameters.getTileSize(), scales,
                resolutions, layerIds);
    }
}
