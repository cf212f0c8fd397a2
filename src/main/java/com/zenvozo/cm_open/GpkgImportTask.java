/*
 * Reads the layers of a GeoPackage file on an executor the caller supplies and reports the result
 * through a Callback posted via MainThread. The file is wrapped in a SourceImpl of type "gpkg" and
 * scanned with the shared gpkg factory, and each resulting Item is cast to GpkgItem. Any Exception
 * along the way ends in onFailed instead of onLoaded.
 */
package com.zenvozo.cm_open;

import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl;
import com.zenvozo.cm_basic.GpkgSource;
import com.zenvozo.cm_types.CMTypes;
import com.zenvozo.cm_types.GpkgItem;
import com.zenvozo.threading.MainThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

class GpkgImportTask {
    interface Callback {
        void onLoaded(final List<LayerItem> layerItems);
        void onFailed();
    }

    /**
     * Returns at once and does the work on the executor; readLayerShapes is passed straight to
     * GpkgSource.scanGpkg.
     */
    void execute(final File gpkgFile, final boolean readLayerShapes, Executor executor, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SourceImpl source = new SourceImpl(gpkgFile.getAbsolutePath(), "gpkg");
                    final List<Item> layers = GpkgSource.scanGpkg(new FileSource(source), CMTypes.shared.getFactories().getGpkg(), readLayerShapes);
                    final List<LayerItem> layerItemList = new ArrayList<>();
                    for (Item item : layers) {
                        // An Item that is not a GpkgItem throws ClassCastException here, and the
                        // catch turns that into onFailed.
                        layerItemList.add((GpkgItem) item);
                    }

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(layerItemList);
                        }
                    };
                    MainThread.getInstance().post(runnable);
                } catch (Exception e) {
                    Runnable runnable  = new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed();
                        }
                    };
                    MainThread.getInstance().post(runnable);
                }
            }
        });
    }
}
