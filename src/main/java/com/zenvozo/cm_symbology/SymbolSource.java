/*
 * Abstract, serializable access to the symbol of a GPKG map layer, where the type variable
 * SymbolAssigner stands for whatever object holds the symbol. Subclasses define how a symbol is
 * read from and written to that holder; this class resolves the holder and persists changes. The
 * holder is transient, so after deserialization the callback form of getSymbol loads the layer
 * through LayerLoader, takes the symbol assigner from its ShapeRenderer, and caches it for later
 * calls. saveSymbol writes a symbol into the cached holder and saves the feature layer with
 * LayerSerializer.
 */
package com.zenvozo.cm_symbology;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;

import java.io.Serializable;

/**
 * 符号化数据源。
 */
public abstract class SymbolSource<SymbolAssigner> implements Serializable {
    private static final long serialVersionUID = 332915665204471143L;

    private GPKGMapLayer mapLayer;
    /**
     * Transient, so it is null after deserialization until the callback form of getSymbol resolves
     * it from the loaded layer.
     */
    private transient SymbolAssigner symbolAssigner;


    public SymbolSource(GPKGMapLayer mapLayer, SymbolAssigner symbolAssigner) {
        this.mapLayer = mapLayer;
        this.symbolAssigner = symbolAssigner;
    }

    /**
     * 获取符号，必要时先加载图层。
     */
    public void getSymbol(DisposeHelper helper, final Callback callback) {
        // When the holder is already known, the callback runs immediately on the calling thread;
        // otherwise it runs when the loader reports the layer as loaded.
        if (this.symbolAssigner != null) {
            callback.onObtainSymbol(this.obtainSymbol(this.symbolAssigner));
        } else {
            // SymbolAssigner需要加载图层才能获得值
            LayerLoader loader = new LayerLoader(helper);
            loader.waitLoad(this.mapLayer, new LayerLoader.Callback() {
                @Override
                public void onLoad(MapLayer mapLayer) {
                    ShapeRenderer renderer = ((GPKGMapLayer)mapLayer).getFeatureLayer().getRenderer(ShapeRenderer.class);
                    // Caching the holder here lets the no-argument getSymbol and saveSymbol work
                    // without loading the layer again.
                    SymbolSource.this.symbolAssigner = (SymbolAssigner)renderer.getSymbolAssigner();
                    Symbol symbol = SymbolSource.this.obtainSymbol(SymbolSource.this.symbolAssigner);
                    callback.onObtainSymbol(symbol);
                }
            });
        }
    }

    /**
     * 获取符号。
     */
    public Symbol getSymbol() {
        // Does not load the layer; it relies on the holder being set, either by the constructor or
        // by a finished callback-based getSymbol.
        return this.obtainSymbol(this.symbolAssigner);
    }

    /**
     * 从指定的SymbolAssigner获取符号。
     */
    public Symbol getSymbol(SymbolAssigner symbolAssigner) {
        // Rejects a null holder before it reaches the subclass.
        if (symbolAssigner == null) {
            throw new IllegalStateException();
        }

        return this.obtainSymbol(symbolAssigner);
    }

    /**
     * 设置符号并保存图层。
     */
    public void saveSymbol(Symbol symbol) {
        // Uses the cached holder, so it must already be resolved; the symbol is written into it
        // and then the whole feature layer is saved.
        FeatureLayer featureLayer = this.mapLayer.getFeatureLayer();
        this.setSymbol(this.symbolAssigner, symbol);
        LayerSerializer.save(featureLayer);
    }

    /**
     * 从SymbolAssigner获取符号。
     */
    protected abstract Symbol obtainSymbol(SymbolAssigner symbolAssigner);

    /**
     * 为SymbolAssigner设置符号。
     */
    protected abstract void setSymbol(SymbolAssigner symbolAssigner, Symbol symbol);


    /**
     * Receives the symbol once it has been obtained, either at once or after the layer loads.
     */
    public interface Callback {
        /**
         * 获得符号后回调。
         */
        void onObtainSymbol(Symbol symbol);
    }
}
