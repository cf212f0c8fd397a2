// Stand-in for the map engine's AGSImageService: the image service (export of an extent) of an ArcGIS REST map
// service at an address; its handle refers to internal.AgsService.
package com.zenvozo.carrymap.sdk.services.ags.image;

import com.zenvozo.carrymap.sdk.internal.AgsService;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.map.service.ImageService;

public class AGSImageService extends ImageService {
    public AGSImageService(String url) {
        super(Handles.put(new AgsService(url)));
    }

    /** Reads the service's description; false when it can't or the address is a folder of services. */
    public boolean connect() {
        AgsService service = Handles.get(getHandle(), AgsService.class);
        return service.connect() && !service.isDirectory();
    }
}
