package com.zenvozo.repo.pan_mode;

import android.content.Context;

import com.zenvozo.ade.core.Storage;
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager;

import java.io.File;

/**
 * Keeps the pan mode in a file in the external Temp folder, beside the target point.
 */
public class PanModeRepository implements IPanModeRepository {

    public static final String CACHED_DIRECTORY_NAME = "Temp";
    public static final String STORAGE_NAME = "panMode";

    private final Storage<LocationManager.PanMode> storage;

    public PanModeRepository(Context context) {
        File directory = context.getApplicationContext().getExternalFilesDir(CACHED_DIRECTORY_NAME);
        storage = new Storage<>(new File(directory, STORAGE_NAME));
    }

    /**
     * NOTHING when no mode is stored or it can't be read.
     */
    @Override
    public LocationManager.PanMode getPanMode() {
        LocationManager.PanMode panMode = storage.unsafeRead();
        return panMode == null ? LocationManager.PanMode.NOTHING : panMode;
    }

    @Override
    public void setPanMode(LocationManager.PanMode panMode) {
        storage.unsafeWrite(panMode);
    }
}
