package com.zenvozo.repo.pan_mode;

import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager;

/**
 * The map's location pan mode kept across screens and restarts.
 */
public interface IPanModeRepository {
    LocationManager.PanMode getPanMode();

    void setPanMode(LocationManager.PanMode panMode);
}
