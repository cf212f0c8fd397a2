/*
 * Receives identify results as detected rows at a map point, and requests to show one row,
 * optionally panning or flashing.
 */
package com.zenvozo.cm_identify;

import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;

import java.util.List;

public interface IdentifyListener {

    void onIdentify(List<DetectRow> results, GeoPoint point, boolean zoomToResult);

    void onShowObject(DetectRow item, GeoPoint point, boolean pan, boolean flash);
}
