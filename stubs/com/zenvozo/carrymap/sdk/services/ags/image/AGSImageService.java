// Stand-in for the map engine's AGSImageService: the image export of an ArcGIS map service at an address;
// connect tells whether the address answers as one.
package com.zenvozo.carrymap.sdk.services.ags.image;

import com.zenvozo.carrymap.sdk.internal.AgsService;

public class AGSImageService {
    private final AgsService service;

    public AGSImageService(String url) {
        service = new AgsService(url);
    }

    /** True when the address describes a service (not a folder of services). */
    public boolean connect() {
        return service.connect() && !service.isDirectory();
    }
}
