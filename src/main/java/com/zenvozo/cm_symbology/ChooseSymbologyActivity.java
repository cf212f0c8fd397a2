/*
 * Picks between one symbol and categories for the GeoPackage layer sent in the intent with its
 * current symbology type. Both choices wait for LayerLoader to load the layer before reading its
 * feature layer. The single choice puts a random-colour SimpleSymbolAssigner on the layer's
 * ShapeRenderer and saves it; the categories choice asks for a field and leaves the build to
 * CMSymbology.setupCategories. Both end with RESULT_OK and the chosen type, except when single was
 * already set, the user cancels the dialog, or no field fits.
 */
package com.zenvozo.cm_symbology;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.ProgressDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer;
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_dialog.ChooseStringDialog;
import com.zenvozo.cm_icons.SymbolColors;
import com.zenvozo.cm_icons.SymbolManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Chooses the kind of a layer's symbology: one symbol, or categories by the unique values of a field.
 * The new symbology is built and saved here; the kind goes back in SymbologyActivity.KEY_INTENT_SYMBOL_TYPE.
 */
@Layout(layoutName = "act_choose_symbology", toolbarName = "tool_bar")
public class ChooseSymbologyActivity extends BasicActivity {

    private GPKGMapLayer mapLayer;
    /**
     * May be null; then neither radio button is checked.
     */
    private SymbolAssigner.Type symbolType;

    private RelativeLayout singleRelativeLayout;
    private RadioButton singleRadioButton;
    private RelativeLayout categoriesRelativeLayout;
    private RadioButton categoriesRadioButton;

    /**
     * One loader serves both rows.
     */
    private LayerLoader layerLoader;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        Intent intent = getIntent();
        mapLayer = (GPKGMapLayer) intent.getSerializableExtra(SymbologyActivity.KEY_INTENT_MAP_LAYER);
        symbolType = (SymbolAssigner.Type) intent.getSerializableExtra(SymbologyActivity.KEY_INTENT_SYMBOL_TYPE);
        layerLoader = new LayerLoader(getActivityDisposeHelper());
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        singleRelativeLayout = (RelativeLayout) findViewById(R.id.act_choose_symbology_rel_single);
        singleRadioButton = (RadioButton) findViewById(R.id.act_choose_symbology_rb_single);
        categoriesRelativeLayout = (RelativeLayout) findViewById(R.id.act_choose_symbology_rel_categories);
        categoriesRadioButton = (RadioButton) findViewById(R.id.act_choose_symbology_rb_categories);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A type other than SIMPLE or UNIQUE_VALUE, or null, leaves both buttons unchecked.
        singleRadioButton.setChecked(symbolType == SymbolAssigner.Type.SIMPLE);
        categoriesRadioButton.setChecked(symbolType == SymbolAssigner.Type.UNIQUE_VALUE);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        singleRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice runs only in onLoad, so the feature layer is read after the loader
                // reports the layer loaded.
                layerLoader.waitLoad(mapLayer, new LayerLoader.Callback() {
                    @Override
                    public void onLoad(MapLayer layer) {
                        chooseSingleSymbol();
                    }
                });
            }
        });

        categoriesRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layerLoader.waitLoad(mapLayer, new LayerLoader.Callback() {
                    @Override
                    public void onLoad(MapLayer layer) {
                        chooseCategoryField();
                    }
                });
            }
        });
    }

    /** A layer that already has one symbol keeps it. */
    private void chooseSingleSymbol() {
        // Already single: no result is set, so the caller sees RESULT_CANCELED and the current
        // symbol stays.
        if (symbolType == SymbolAssigner.Type.SIMPLE) {
            finish();
            return;
        }
        FeatureLayer featureLayer = mapLayer.getFeatureLayer();
        // An existing ShapeRenderer is reused; otherwise one is added so the assigner has a
        // renderer to sit on.
        ShapeRenderer renderer = featureLayer.getRenderer(ShapeRenderer.class);
        if (renderer == null) {
            renderer = new ShapeRenderer();
            featureLayer.addRenderer(renderer);
        }
        SimpleSymbolAssigner assigner = new SimpleSymbolAssigner();
        // The symbol matches the layer's geometry type and takes a random colour, so each switch
        // to single gives a new colour.
        assigner.setSymbol(new SymbolManager().getSymbol(mapLayer.getFeatureClass().getGeometryType(),
                SymbolColors.getRandomSymbolColor()));
        renderer.setSymbolAssigner(assigner);
        // Saved before the result is sent.
        LayerSerializer.save(featureLayer);
        finishWithType(SymbolAssigner.Type.SIMPLE);
    }

    private void chooseCategoryField() {
        final List<Field> fields = SymbologyUtils.getCategoryFields(mapLayer.getFeatureLayer());
        // With no fitting field an info dialog opens and the activity stays open.
        if (fields.isEmpty()) {
            new InfoDialog(this).show(new Message(R.string.header_attention, R.string.act_choose_symbology_no_fields));
            return;
        }

        ChooseStringDialog dialog = new ChooseStringDialog(this);
        dialog.show(new Message(R.string.act_choose_symbology_choose_field, null), SymbologyUtils.getFieldsNames(fields), true);
        dialog.setResultListener(new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                // Only a result of -1 builds categories; any other result leaves the activity as
                // it is.
                if (dialog.getResult() == -1) {
                    // The progress dialog stays up until setupCategories calls back.
                    final ProgressDialog wait = new ProgressDialog(ChooseSymbologyActivity.this);
                    wait.show(new Message(null, R.string.msg_loading));
                    // The dialog's data is the chosen field name, looked up on the feature class.
                    Field field = mapLayer.getFeatureClass().getField((String) dialog.getData());
                    CMSymbology.setupCategories(mapLayer, field, new Function1<CMSymbology.BuildResult, Unit>() {
                        @Override
                        public Unit invoke(CMSymbology.BuildResult buildResult) {
                            wait.dismiss();
                            finishWithType(SymbolAssigner.Type.UNIQUE_VALUE);
                            return null;
                        }
                    });
                }
                return true;
            }
        });
    }

    private void finishWithType(SymbolAssigner.Type type) {
        Intent intent = new Intent();
        // The type returns under the same key that brought it in.
        intent.putExtra(SymbologyActivity.KEY_INTENT_SYMBOL_TYPE, type);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the home item is handled; it finishes without setting a result.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        finish();
        return true;
    }
}
