/*
 * Declares the "geo" subpath type that GeoDeeplinkData is parameterised with.
 */
package com.zenvozo.cm_coordinates

import com.zenvozo.cm_basic.Deeplinks

class GeoSubpath: Deeplinks.Subpath("geo")
