// Stand-in for the map engine's SearchWorkspace: the search of a map file's (or a layer's) data.
package com.zenvozo.carrymap.sdk.search;

import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

public class SearchWorkspace extends Search {
    public SearchWorkspace(long handle, Searchable layer) {
        super(handle, layer, null);
    }

    public SearchWorkspace(long handle, Searchable layer, SpatialReference wkidOut) {
        super(handle, layer, wkidOut);
    }
}
