// Stand-in for the map engine's AGSTileService: the tile service of a cached ArcGIS REST map service at an address;
// its handle refers to internal.AgsService.
package com.zenvozo.carrymap.sdk.services.ags.tile;

import com.zenvozo.carrymap.sdk.internal.AgsService;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.map.service.TileService;

public class AGSTileService extends TileService {
    public AGSTileService(String url) {
        super(Handles.put(new AgsService(url)));
    }

    /** Reads the service's description; false when it can't or the service has no tiles. */
    public boolean connect() {
        AgsService service = Handles.get(getHandle(), AgsService.class);
        return service.connect() && service.isTiled();
    }
}
