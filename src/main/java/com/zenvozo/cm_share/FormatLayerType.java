package com.zenvozo.cm_share;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.cm_dialog.Type;

/**
 * Enumeration class created to list formats in which the application can save selected layers.
 */
public enum FormatLayerType implements Type {

    /**
     * Labels are resolved once, when the enum is first loaded, so later locale changes do not
     * update them.
     */
    KMZ(ADE.getString(R.string.dlg_btn_kmz)),
    SHAPE(ADE.getString(R.string.dlg_btn_shape)),
    GPX(ADE.getString(R.string.dlg_btn_gpx)),
    GPKG(ADE.getString(R.string.dlg_btn_gpkg));

    public final String name;

    FormatLayerType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
