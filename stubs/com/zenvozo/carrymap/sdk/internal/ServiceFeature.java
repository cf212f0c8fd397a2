// Part of the map engine stand-in: a feature found by a service's identify (engine object behind the handles
// of MapServiceFeature, MapServiceLayerFeature and MapServiceClusterFeature), and the cursor over them.
package com.zenvozo.carrymap.sdk.internal;

import java.util.Iterator;
import java.util.List;

public final class ServiceFeature implements Typed {
    public static final int FEATURE = 40002, LAYER_FEATURE = 40004, CLUSTER = 40014;

    public final int type;
    /** key, value, key, value ... */
    public Object[] attributes = new Object[0];
    public Long oid;
    public Shape shape;
    public Crs crs;
    public int layerId;
    public String layerName, name, displayFieldName;

    public ServiceFeature(int type) {
        this.type = type;
    }

    @Override
    public int typeId() {
        return type;
    }

    @Override
    public boolean isA(int typeId) {
        return typeId == type || typeId == FEATURE;
    }

    public static final class Cursor {
        private final Iterator<ServiceFeature> features;

        public Cursor(List<ServiceFeature> features) {
            this.features = features.iterator();
        }

        public synchronized ServiceFeature next() {
            return features.hasNext() ? features.next() : null;
        }
    }
}
