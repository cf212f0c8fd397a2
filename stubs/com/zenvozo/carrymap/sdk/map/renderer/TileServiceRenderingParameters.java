// Stand-in for the map engine's TileServiceRenderingParameters: how a tile layer's renderer loads tiles
// (requests in the background, keeps the previous tiles as background while new ones load).
package com.zenvozo.carrymap.sdk.map.renderer;

import java.io.Serializable;

public class TileServiceRenderingParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean requestBackground = true;
    private boolean releaseBackground;

    public boolean isRequestBackground() {
        return requestBackground;
    }

    public void setRequestBackground(boolean requestBackground) {
        this.requestBackground = requestBackground;
    }

    public boolean isReleaseBackground() {
        return releaseBackground;
    }

    public void setReleaseBackground(boolean releaseBackground) {
        this.releaseBackground = releaseBackground;
    }
}
