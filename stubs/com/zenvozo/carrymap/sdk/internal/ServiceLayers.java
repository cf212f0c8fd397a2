// Part of the map engine stand-in: what the map layers of services share: the spatial reference and extent of
// their engine service object.
package com.zenvozo.carrymap.sdk.internal;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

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
}
