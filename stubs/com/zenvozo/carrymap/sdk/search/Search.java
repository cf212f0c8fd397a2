// Stand-in for the map engine's Search: the ways (definitions) a layer can be searched. Its handle refers to
// the engine search (internal.SearchSource).
package com.zenvozo.carrymap.sdk.search;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.SearchSource;
import com.zenvozo.carrymap.sdk.search.definition.Definition;

public class Search extends RCNativeObject {
    private final Searchable layer;
    private final SpatialReference wkidOut;

    public Search(long handle, Searchable layer, SpatialReference wkidOut) {
        super(handle);
        this.layer = layer;
        this.wkidOut = wkidOut;
    }

    private SearchSource source() {
        return Handles.get(getHandle(), SearchSource.class);
    }

    public int getDefinitionCount() {
        SearchSource source = source();
        return source == null ? 0 : source.definitions.size();
    }

    public Definition getDefinition(int index) {
        return new Definition(source().definitions.get(index), layer, wkidOut);
    }
}
