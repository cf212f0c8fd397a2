/*
 * Stores and reads visibility snapshots of layers in shared preferences, keyed by layer uid. put
 * writes a VisibilityPseudoLayer as a serialized string, get turns that string back into an
 * object, and contains checks whether a key exists without reading the value.
 */
package com.zenvozo.cm_legend;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.ade.core.util.stream.SerializableUtils;

public class LayerVisibilityManager extends Manager {
    private SharedPreferences defaultLayerVisibilityPrefs;

    public LayerVisibilityManager(Context context) {
        super(context);
        defaultLayerVisibilityPrefs = getSharedPreferences();
    }

    public void put(VisibilityPseudoLayer pseudoLayer) {
        // Writing under the layer's uid replaces any earlier snapshot for that layer, and apply()
        // saves it to disk in the background.
        defaultLayerVisibilityPrefs.edit().putString(pseudoLayer.getUid(), SerializableUtils.toStringUnsafe(pseudoLayer)).apply();
    }

    public VisibilityPseudoLayer get(String layerUid) {
        try {

            // A missing key gives a null string here, and any NullPointerException thrown while
            // rebuilding the object makes get return null.
            String value = defaultLayerVisibilityPrefs.getString(layerUid, null);
            VisibilityPseudoLayer preferenceValue = SerializableUtils.<VisibilityPseudoLayer>fromStringUnsafe(VisibilityPseudoLayer.class, value);
            return preferenceValue;
        }catch (NullPointerException ignored){
            return null;
        }
    }

    public boolean contains(String layerUid) {
        return defaultLayerVisibilityPrefs.contains(layerUid);
    }

}
