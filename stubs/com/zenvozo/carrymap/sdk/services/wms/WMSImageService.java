// Stand-in for the map engine's WMSImageService: an OGC WMS at an address: connects (reads its capabilities)
// and names the service.
package com.zenvozo.carrymap.sdk.services.wms;

import com.zenvozo.carrymap.sdk.internal.WmsService;

public class WMSImageService {
    private WmsService service;

    /** Reads the capabilities of the WMS at the address; false when it can't. */
    public boolean connect(String url) {
        WmsService s = new WmsService(url);
        if (!s.connect())
            return false;
        service = s;
        return true;
    }

    /** The service's title; null before it connects. */
    public String getName() {
        return service == null ? null : service.name;
    }
}
