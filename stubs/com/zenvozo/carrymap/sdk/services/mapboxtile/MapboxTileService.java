// Stand-in for the map engine's MapboxTileService: the tile service of an .mbtiles file (SQLite); its handle refers
// to internal.MbTilesFile.
package com.zenvozo.carrymap.sdk.services.mapboxtile;

import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.MbTilesFile;
import com.zenvozo.carrymap.sdk.map.service.ImageService;
import com.zenvozo.carrymap.sdk.map.service.TileService;

public class MapboxTileService extends TileService {
    public MapboxTileService(String path) {
        super(Handles.put(new MbTilesFile(path)));
    }

    private MbTilesFile file() {
        return Handles.get(getHandle(), MbTilesFile.class);
    }

    public int getTileWidth() {
        return file().getTileWidth();
    }

    public int getTileHeight() {
        return file().getTileHeight();
    }

    /** The tiles as an image service: images of any extent drawn from the tiles of the nearest level. */
    public ImageService toImageService(double quality) {
        return new TileService(Handles.addRef(getHandle()));
    }
}
