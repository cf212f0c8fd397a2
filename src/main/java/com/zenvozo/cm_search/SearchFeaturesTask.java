/*
 * Turns the rows of search groups into clickable map markers on a background thread and hands each
 * marker with its row to the callback on the main thread. All markers share one layered circle
 * symbol built at the start of the run. cancel sets a volatile flag that the worker checks before
 * starting, before each group and row, and after each post, so the worker stops at the next check.
 * Markers already posted are still delivered.
 */
package com.zenvozo.cm_search;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.search.model.SearchData;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.display.MultiLayerSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics;
import com.zenvozo.threading.MainThread;

import java.util.ArrayList;
import java.util.List;

public class SearchFeaturesTask {

    /**
     * Base id; markers get consecutive ids from here, e.g. 5, 6 and 7 for the first three rows
     * that have a label point.
     */
    private static final int MARKER_SEARCH_ID = 5;

    /**
     * Written by cancel from any thread and read by the worker thread; volatile makes the change
     * visible to the worker without locking.
     */
    private volatile boolean isCancelled;

    /**
     * Each call starts a new thread, and all of them share one cancel flag. The flag is never
     * reset, so a cancelled task stays cancelled.
     */
    public void execute(final List<SearchGroup> groups, final Callback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (isCancelled) {
                    return;
                }
                int id = 0;
                // стиль точечного объекта
                MultiLayerSymbol symbol = new MultiLayerSymbol();
                // Larger circle with a thin outline.
                SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(
                        SimpleMarkerSymbol.Style.CIRCLE,
                        ADE.getColor(R.color.color_search_marker),
                        2.8);
                markerSymbol.setOutline(true);
                markerSymbol.setOutlineSize(0.2);
                markerSymbol.setOutlineColor(ADE.getColor(com.zenvozo.carrymap.sdk.R.color.track_second_marker_color));
                symbol.addLayer(markerSymbol);
                // Smaller circle of the same colour with a thicker outline, added to the same
                // symbol.
                markerSymbol = new SimpleMarkerSymbol(
                        SimpleMarkerSymbol.Style.CIRCLE,
                        ADE.getColor(R.color.color_search_marker),
                        2.0);
                markerSymbol.setOutline(true);
                markerSymbol.setOutlineSize(0.4);
                markerSymbol.setOutlineColor(ADE.getColor(com.zenvozo.carrymap.sdk.R.color.track_second_marker_color));
                symbol.addLayer(markerSymbol);
                symbol.addLayer(markerSymbol);
                for (SearchGroup group : groups) {
                    if (isCancelled) {
                        return;
                    }
                    SearchData searchData = group.getSearchData();
                    // Copies the rows so the loop walks a fixed list even if the search data's own
                    // list changes meanwhile.
                    List<DetectRow> detectRows = new ArrayList<>(searchData.getDetectRows());
                    for (final DetectRow detectRow : detectRows) {
                        if (isCancelled) {
                            return;
                        }
                        // геометрия графического объекта
                        GeoPoint labelPoint = detectRow.getLabelPoint();
                        // Rows without a label point get no marker and use no id, so ids stay
                        // consecutive across all groups.
                        if (labelPoint == null) {
                            continue;
                        }
                        final Graphics graphics = new Graphics(MARKER_SEARCH_ID + id++, labelPoint.toGeometry(), symbol);
                        graphics.setClickable(true);
                        // оповестить об обработке
                        MainThread.getInstance().post(new Runnable() {

                            @Override
                            public void run() {
                                // Exceptions thrown by the callback are swallowed so that markers
                                // posted later are still delivered.
                                try {
                                    if (callback != null) {
                                        callback.onLoaded(graphics, detectRow);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        if (isCancelled) {
                            return;
                        }
                    }
                }
            }
        }).start();
    }

    public void cancel() {
        isCancelled = true;
    }

    public interface Callback {

        void onLoaded(Graphics graphics, DetectRow detectRow);
    }
}
