/*
 * Lists an ArcGIS service as a non-directory place that is shared by its pointer. Its preview
 * comes from an AGItem built from the same source, so it follows the same cache, bundled-thumbnail
 * and fallback order.
 */
package com.zenvozo.cm_types;

import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;

public class AGPlace extends Place implements ShareItem {

    public AGPlace(Source source, String pointer, String title) {
        super(source, Type.ARC_GIS_ITEM, pointer, title);
    }

    @Override
    public String getShareType() {
        return "pointer";
    }

    @Override
    public Preview loadPreview(int measuredWidth, int measuredHeight) throws InterruptedException {
        AGItem agItem = (AGItem) new AGItem.Builder().build(getSource());
        return agItem.loadPreview(measuredWidth, measuredHeight);
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
