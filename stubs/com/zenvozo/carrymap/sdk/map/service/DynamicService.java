// Stand-in for the map engine's DynamicService: a map service that draws a carto Map (a map file's, the
// graphic notes') as it is asked, and identifies its features; its handle refers to internal.MapServiceObject.
package com.zenvozo.carrymap.sdk.map.service;

import com.zenvozo.carrymap.sdk.carto.Map;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.MapServiceObject;

public class DynamicService extends ImageService {
    private final Map map;

    public DynamicService(Map map) {
        super(Handles.put(new MapServiceObject(map)));
        this.map = map;
    }

    public Map getMap() {
        return map;
    }
}
