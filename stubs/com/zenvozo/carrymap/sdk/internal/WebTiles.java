// Part of the map engine stand-in: the engine object of an online XYZ tile service (OpenStreetMap and the like):
// a URL template with {z}, {x}, {y} (and {s}: a, b or c), Web Mercator tiles fetched over HTTP and kept in the
// engine's disk cache.
package com.zenvozo.carrymap.sdk.internal;

import java.io.IOException;

public final class WebTiles extends TileGrid {
    private static final String[] SUBDOMAINS = {"a", "b", "c"};
    private final String template;

    public WebTiles(String template, int maxZoom) {
        this.template = template;
        webMercator(0, maxZoom);
        name = template;
    }

    @Override
    protected byte[] loadTile(int level, int column, int row) throws IOException {
        String url = template.replace("{z}", Integer.toString(level)).replace("{x}", Integer.toString(column))
                .replace("{y}", Integer.toString(row))
                .replace("{s}", SUBDOMAINS[Math.abs(column + row) % SUBDOMAINS.length]);
        return Http.getCached(url);
    }
}
