/*
 * Makes a new symbol from SymbolManager, matched to the layer's geometry type in a random colour,
 * once the layer from the intent loads. With a CategorySymbol in the intent, the symbol is saved
 * through that category's symbol source and the category goes back as the result. Otherwise the
 * layer's ShapeRenderer takes the symbol, in its existing SimpleSymbolAssigner when a symbol
 * source was passed or else in a new assigner. The layer is saved and the symbology screen
 * replaces this one.
 */
package com.zenvozo.cm_symbology;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer;
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_icons.SymbolColors;
import com.zenvozo.cm_icons.SymbolManager;

/**
 * Offers to replace a symbology the editor can't handle with a plain symbol of a random colour: the
 * symbol of one category (returned as the result), the symbol of a simple assigner, or the layer's whole
 * symbology. The last two go on to the symbology screen.
 */
@Layout(layoutName = "act_reset", toolbarName = "tool_bar")
public class ResetActivity extends BasicActivity {
    private static final String TAG = ResetActivity.class.getName();

    public static final String KEY_INTENT_CAPTION = TAG + ".key_intent_caption";
    public static final String KEY_INTENT_MAP_LAYER = TAG + ".key_intent_map_layer";
    public static final String KEY_INTENT_SYMBOL_SOURCE = TAG + ".key_intent_symbol_source";
    /** Carries the category in, and back out in the result. */
    public static final String KEY_INTENT_CATEGORY_SYMBOL = TAG + ".key_intent_category_symbol";

    private String caption;
    private GPKGMapLayer mapLayer;
    private SimpleSymbolSource symbolSource;
    private CategorySymbol categorySymbol;

    private Button resetButton;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        Intent intent = getIntent();
        // Optional; when null the layout's own title stays.
        caption = intent.getStringExtra(KEY_INTENT_CAPTION);
        mapLayer = (GPKGMapLayer) intent.getSerializableExtra(KEY_INTENT_MAP_LAYER);
        symbolSource = (SimpleSymbolSource) intent.getSerializableExtra(KEY_INTENT_SYMBOL_SOURCE);
        categorySymbol = (CategorySymbol) intent.getSerializableExtra(KEY_INTENT_CATEGORY_SYMBOL);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        resetButton = (Button) findViewById(R.id.act_reset_btn_reset);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (caption != null) {
            setTitle(caption);
        }
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LayerLoader(getActivityDisposeHelper()).waitLoad(mapLayer, new LayerLoader.Callback() {
                    @Override
                    public void onLoad(MapLayer layer) {
                        reset();
                    }
                });
            }
        });
    }

    private void reset() {
        // Built once before branching, so both paths use the same new symbol.
        final Symbol symbol = new SymbolManager().getSymbol(mapLayer.getFeatureClass().getGeometryType(),
                SymbolColors.getRandomSymbolColor());
        if (categorySymbol != null) {
            // The old symbol is fetched first and not used; the new one is saved and the result
            // sent only inside the callback.
            categorySymbol.getSymbol(getActivityDisposeHelper(), new SymbolSource.Callback() {
                @Override
                public void onObtainSymbol(Symbol old) {
                    categorySymbol.getSymbolSource().saveSymbol(symbol);
                    Intent intent = new Intent();
                    intent.putExtra(KEY_INTENT_CATEGORY_SYMBOL, categorySymbol);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            return;
        }

        FeatureLayer featureLayer = mapLayer.getFeatureLayer();
        ShapeRenderer renderer = featureLayer.getRenderer(ShapeRenderer.class);
        // The existing assigner keeps its place only when a symbol source was passed and the
        // renderer has a SimpleSymbolAssigner; otherwise a new assigner replaces whatever the
        // renderer held.
        if (symbolSource != null && renderer != null && renderer.getSymbolAssigner() instanceof SimpleSymbolAssigner) {
            ((SimpleSymbolAssigner) renderer.getSymbolAssigner()).setSymbol(symbol);
        } else {
            // A layer with no ShapeRenderer gets one so the assigner has a place.
            if (renderer == null) {
                renderer = new ShapeRenderer();
                featureLayer.addRenderer(renderer);
            }
            SimpleSymbolAssigner assigner = new SimpleSymbolAssigner();
            assigner.setSymbol(symbol);
            renderer.setSymbolAssigner(assigner);
        }
        // Saved before the symbology screen starts.
        LayerSerializer.save(featureLayer);

        // This path sets no result; finishing means Back from the symbology screen skips this one.
        startActivity(SymbologyUtils.startSymbology(this, mapLayer, renderer),
                com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the home item is handled; it finishes without a result.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        finish();
        return true;
    }
}
