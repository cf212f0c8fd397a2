/*
 * Keeps GalleryInfoModel records keyed by data source name in the private "gallerySources"
 * preferences file, converting them to and from strings with SerializableUtils. It offers only
 * static access, and the private constructor blocks instantiation.
 */
package com.zenvozo.cm_types;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.stream.SerializableUtils;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;

/**
 * Class that wraps operations with Gallery data sources
 */

public class GalleryManager {

    /**
     * Created on first use from the ADE application context and reused afterwards; the creation is
     * not synchronized.
     */
    private static SharedPreferences gallerySourcesPreferences;

    private GalleryManager() {

    }

    /**
     * The key is the layer's source name, so a later put for the same name replaces the entry.
     * apply writes in the background, and any failure is discarded, so a failed put simply reads
     * back as null.
     */
    public static void put(LayerItem layer, GalleryInfoModel info) {
        try {
            getSharedPreferences().edit().putString(layer.getSource().getName(), SerializableUtils.toString(info)).apply();
        }
        catch (Exception e) {}
    }

    /**
     * Returns null both when no entry exists and when the stored string cannot be read back as a
     * GalleryInfoModel.
     */
    public static GalleryInfoModel get(String sourceName) {
        try {
            String value = getSharedPreferences().getString(sourceName, null);
            if (value == null) return null;
            return SerializableUtils.fromString(GalleryInfoModel.class, value);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static SharedPreferences getSharedPreferences() {
        if (gallerySourcesPreferences == null) {
            gallerySourcesPreferences = ADE.getContext().getSharedPreferences("gallerySources", Context.MODE_PRIVATE);
        }

        return gallerySourcesPreferences;
    }

}
