/*
 * Adapts a MapView to IMapViewRepository and turns a null view, layers that are not drawn, or any
 * exception into null or an empty list instead of letting it reach the caller. getSpatialReference
 * goes through getMapState, so it is also null whenever the layers are not drawn.
 */
package com.zenvozo.cm_map;

import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.view.map.MapView;
import com.zenvozo.cm_basic.IMapViewRepository;

import java.util.LinkedList;

public class MapViewStorage implements IMapViewRepository
{
    private MapView mapView;
    
    public MapViewStorage(MapView mapView)
    {
        this.mapView = mapView;
    }
    
    @Override
    public MapState getMapState()
    {
        try 
        {
            if (mapView == null) {
                return null;
            }
            // While the view is not drawing layers, no state is returned even though the view
            // exists.
            if (!mapView.isDrawLayers()) {
                return null;
            }
            return mapView.getMapState();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public LinkedList<MapLayer> getLayers()
    {
        try 
        {
            // A null view throws here and is caught like any other failure, giving an empty list;
            // layers come in descending priority order.
            return mapView.getLayers(MapView.LayerPriorityOrder.DESC);
        } catch (Exception e) {
            return new LinkedList<>();
        }
    }

    @Override
    public boolean isDrawLayers() {
        return mapView != null && mapView.isDrawLayers();
    }
    
    @Override
    public SpatialReference getSpatialReference()
    {
        try {
            MapState mapState = getMapState();
            if (mapState == null)
                return null;
            return mapState.getSpatialReference();
        } catch (Exception e) {
            return null;
        }
    }
}
