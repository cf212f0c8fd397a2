// Stand-in for the map engine's TileService: a map service of tiles (made from an image service by
// ImageService.toTileService); its handle refers to internal.TileServiceObject.
package com.zenvozo.carrymap.sdk.map.service;

public class TileService extends ImageService {
    public TileService(long handle) {
        super(handle);
    }
}
