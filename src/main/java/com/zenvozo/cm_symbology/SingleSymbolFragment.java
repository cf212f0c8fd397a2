/*
 * Reads the layer from its arguments and waits through LayerLoader until it is loaded. It then
 * builds a SimpleSymbolSource from the layer's shape renderer and hosts a SymbolFragment in the
 * content frame with that source and the layer's geometry type. Tapping the change row hands
 * control to the activity's changeSymbology. Saving and activity results go to the hosted editor
 * only once it exists, so both do nothing before the load finishes.
 */
package com.zenvozo.cm_symbology;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvozo.ade.ui.screen.Fragment;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer;
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;

/**
 * Edits a layer's single symbol: the "change" row above the symbol editor (SymbolFragment) of the
 * layer's simple assigner.
 */
@Layout(layoutName = "frg_single_symbol")
public class SingleSymbolFragment extends Fragment<SymbologyActivity> implements LayerLoader.Callback, SymbologyFragment {

    private static final String TAG = SingleSymbolFragment.class.getName();

    /**
     * Argument key under which the caller puts the GPKGMapLayer to edit.
     */
    public static final String KEY_BUNDLE_MAP_LAYER = TAG + ".key_bundle_map_layer";

    private RelativeLayout changeRelativeLayout;

    private GPKGMapLayer mapLayer;
    private LayerLoader layerLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mapLayer = (GPKGMapLayer) arguments.getSerializable(KEY_BUNDLE_MAP_LAYER);
        }
        // Created in onCreate so it exists before onLoad calls waitLoad.
        layerLoader = new LayerLoader(getDisposeHelper());
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        changeRelativeLayout = (RelativeLayout) findViewById(R.id.frg_single_symbol_rel_change);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        changeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCastActivity().changeSymbology();
            }
        });
    }

    @Override
    protected void onLoad(Bundle savedInstanceState, boolean isFirst) {
        super.onLoad(savedInstanceState, isFirst);

        // The editor is restored with the fragment, so it is added only once.
        if (getSymbolFragment() == null) {
            layerLoader.waitLoad(mapLayer, this);
        }
    }

    @Override
    public void onLoad(MapLayer layer) {
        // Uses the mapLayer field, not the layer passed to the callback. The renderer's assigner
        // must be a SimpleSymbolAssigner, or the cast below throws.
        ShapeRenderer renderer = SymbologyUtils.getShapeRenderer(mapLayer);
        Bundle argument = new Bundle();
        argument.putSerializable(SymbolFragment.KEY_BUNDLE_SYMBOL_SOURCE,
                new SimpleSymbolSource(mapLayer, (SimpleSymbolAssigner) renderer.getSymbolAssigner()));
        argument.putSerializable(SymbolFragment.KEY_BUNDLE_GEOMETRY_TYPE, mapLayer.getFeatureClass().getGeometryType());

        SymbolFragment symbolFragment = new SymbolFragment();
        symbolFragment.setArguments(argument);
        // replace rather than add, so a repeated load swaps the editor instead of stacking a
        // second one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frg_single_symbol_frm_content, symbolFragment)
                .commit();
    }

    private SymbolFragment getSymbolFragment() {
        return (SymbolFragment) getChildFragmentManager().findFragmentById(R.id.frg_single_symbol_frm_content);
    }

    @Override
    public void onSave() {
        // There is nothing to save until the editor has been added after the layer loaded.
        SymbolFragment symbolFragment = getSymbolFragment();
        if (symbolFragment != null) {
            symbolFragment.saveSymbol();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach this fragment and are passed on to the child editor. They are skipped
        // while the editor has not been added yet.
        SymbolFragment symbolFragment = getSymbolFragment();
        if (symbolFragment != null) {
            symbolFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
