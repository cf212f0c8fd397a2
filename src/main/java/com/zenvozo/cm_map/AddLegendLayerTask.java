/*
 * Loads a list of legend layers on a background thread and reports each result on the main thread.
 * execute resets the counters in a posted runnable, then starts a LayerLoader wait for each layer;
 * each finished load posts a main-thread step that reports onAddedLayer for layers not yet in the
 * workspace and then counts the layer in didLoad. When every layer is counted, onLayersAdded fires
 * once. cancel sets a flag that stops loads not yet started and drops loads that finish later.
 */
package com.zenvozo.cm_map;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.cm_project_session.ProjectManager;
import com.zenvozo.threading.IBackgroundThread;
import com.zenvozo.threading.MainThread;

import java.util.List;

public class AddLegendLayerTask implements ITask
{
    /**
     * Layers counted so far; only didLoad changes it after the reset, and didLoad runs on the main
     * thread.
     */
    private int loadCount = 0;
    /**
     * Size of the list from the current execute, set when its background runnable starts.
     */
    private int sumCount = 0;
    private boolean isCancelled;
    private ProjectManager projectManager;

    public AddLegendLayerTask(ProjectManager projectManager)
    {
        this.projectManager = projectManager;
    }

    public void execute(IBackgroundThread backgroundThread, final List<LegendLayerImpl> legendLayers, final Callback callback)
    {
        // Clearing the flag lets the same object run again after cancel.
        isCancelled = false;        
        backgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // For an empty list the loop never runs, so onLayersAdded is posted here.
                sumCount = legendLayers.size();
                loadCount = 0;
                if (sumCount == 0) {
                    MainThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLayersAdded();
                        }
                    });
                }
                for (final LegendLayerImpl legendLayer : legendLayers) {
                    addLegendLayer(legendLayer, callback);
                }
            }
        });
    }
    
    private void addLegendLayer(final LegendLayerImpl layer, final Callback callback)
    {
        if (isCancelled) {
            return;
        }
        // Each layer gets its own loader with a new DisposeHelper.
        LayerLoader layerLoader = new LayerLoader(new DisposeHelper());
        layerLoader.waitLoad(layer.getMapLayer(), new LayerLoader.Callback() {
            @Override
            public void onLoad(MapLayer mapLayer)
            {
                if (isCancelled) {
                    return;
                }
                // Layers already in the workspace are counted but not reported.
                if (!projectManager.getWorkspace().hasInWorkspace(layer)) {
                    MainThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAddedLayer(layer);
                            didLoad(callback);
                        }
                    });
                } else {
                    MainThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            didLoad(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * With 3 layers, the third call raises loadCount to 3, equal to sumCount, and onLayersAdded
     * fires; a layer whose load finishes after cancel is never counted, so onLayersAdded is not
     * called for that run.
     */
    private void didLoad(Callback callback)
    {
        ++loadCount;
        // Fires only when every layer in the list has been counted.
        if (sumCount == loadCount) {
            callback.onLayersAdded();
        }
    }

    @Override
    public void cancel() {
        // Only sets the flag; main-thread steps already posted still run.
        isCancelled = true;
    }
    
    public interface Callback
    {
        public void        onLayersAdded();
        
        public void onLoadBaseLayer(LegendLayerImpl layer);

        public void        onAddedLayer(LegendLayerImpl layer);
    }
}
