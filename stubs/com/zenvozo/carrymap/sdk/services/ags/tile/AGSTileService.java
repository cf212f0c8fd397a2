// Stand-in for the map engine's AGSTileService: the tile service of a cached ArcGIS map service at an address;
// connect tells whether the address answers as one.
package com.zenvozo.carrymap.sdk.services.ags.tile;

import com.zenvozo.carrymap.sdk.internal.AgsService;

public class AGSTileService {
    private final AgsService service;

    public AGSTileService(String url) {
        service = new AgsService(url);
    }

    /** True when the address describes a map service with a tile cache. */
    public boolean connect() {
        return service.connect() && !service.isDirectory() && service.isTiled();
    }
}
