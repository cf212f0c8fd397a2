/*
 * Lists supported file types, each paired with its lowercase extension without a dot.
 */
package com.zenvozo.cm_basic

enum class BasicFileType(val ext: String) {
    MAP_PACKAGE("cmprj"), PRJ("prj"), CMF2("cmf2"),
    MB_TILES("mbtiles"), GPKG("gpkg"),
    KML("kml"), KMZ("kmz"), GPX("gpx"),
    SHP("shp"), ZIP("zip");

}
