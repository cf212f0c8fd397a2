/*
 * Shows and edits the display settings of one GeoPackage map layer: its fields, a symbology
 * summary, a single fill color, and whether labels are drawn. The layer comes in serialized in the
 * launching intent and is loaded asynchronously on each resume. Its renderers are then scanned
 * into labelRenderer and shapeRenderer, and those two fields decide which rows are visible.
 * Renderer and color changes are saved through LayerSerializer as they happen, and the layer is
 * saved again on destroy. The layer is handed back as the activity result on finish.
 */
package com.zenvozo.cm_symbology;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.FeatureRenderer;
import com.zenvozo.carrymap.sdk.carto.LabelRenderer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer;
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CMBasicKt;
import com.zenvozo.cm_dialog.ChooseStringDialog;
import com.zenvozo.cm_fields.FieldsActivity;
import com.zenvozo.cm_icons.ColorAction;
import com.zenvozo.cm_icons.ColorDialog;
import com.zenvozo.cm_icons.DefaultIcons;

import java.util.List;

@Layout(layoutName = "act_layer_properties",
        toolbarName = "tool_bar")
public class LayerPropertiesActivity extends BasicActivity
        implements ColorAction.Handler {
    /**
     * Class name, used as a prefix so the intent keys below belong to this activity only.
     */
    private final static String TAG = LayerPropertiesActivity.class.getName();

    /**
     * Optional title extra. When it is missing, onPostFindViews leaves the default title alone.
     */
    public final static String KEY_INTENT_CAPTION =
            TAG + ".key_intent_caption";

    /**
     * Serialized GPKGMapLayer extra. The same key is used to read the layer in and to return it in
     * the result intent on finish.
     */
    public static final String KEY_INTENT_MAP_LAYER =
            TAG + ".key_intent_map_layer";

    private String caption;

    /**
     * Layer received from the intent. It is handed on to the fields, symbology and labels screens
     * and returned as the result.
     */
    private GPKGMapLayer mapLayer;

    private TextView symbolCategoryText;

    private LinearLayout fieldsLinearLayout;

    private SymbologyView symbologyView;

    private View fillColorDivider;

    private LinearLayout fillColorLinearLayout;

    /**
     * Swatch of the fill-color row. Its tag holds the Symbol stored by loadSimpleSymbol, which the
     * color dialog and onColorSelected read back.
     */
    private ImageView colorImageView;

    private LinearLayout customizeSymbologyLinearLayout;

    private LinearLayout labelsLinearLayout;

    private SwitchCompat labelsSwitchCompat;

    private View labelFieldDivider;

    private LinearLayout labelFieldLinearLayout;

    private Button labelFieldButton;

    private View customizeLabelsDivider;

    private LinearLayout customizeLabelsLinearLayout;

    private ColorDialog colorDialog;

    /**
     * Null until the LayerLoader callback in onResume assigns it. loadRenderers returns early
     * while it is null.
     */
    private FeatureLayer featureLayer;

    /**
     * Non-null exactly while labels are on. The switch listener and invalidateLabelView both
     * branch on it.
     */
    private LabelRenderer labelRenderer;

    /**
     * Last ShapeRenderer found by getRenderers, passed to the symbology customization screen.
     */
    private ShapeRenderer shapeRenderer;

    private LayerLoader layerLoader;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        readArguments();
        // The loader is tied to the activity's dispose helper, and onResume waits on it for the
        // layer.
        layerLoader = new LayerLoader(getActivityDisposeHelper());
    }

    /**
     * Without an intent, caption and mapLayer both stay null. The extra is cast straight to
     * GPKGMapLayer.
     */
    private void readArguments() {
        Intent intent = getIntent();
        if (intent != null) {
            caption = intent.getStringExtra(KEY_INTENT_CAPTION);
            mapLayer = (GPKGMapLayer) intent.getSerializableExtra(KEY_INTENT_MAP_LAYER);
        }
    }

    /**
     * Every row reuses the same list-item layout, so each one gets its caption and shows only the
     * widgets it needs (arrow, button or switch). The fill-color, label-field and customize-labels
     * rows start hidden; loadSimpleSymbol and invalidateLabelView reveal them later.
     */
    @Override
    protected void onFindViews() {
        super.onFindViews();
        // Поля
        fieldsLinearLayout = findViewById(R.id.act_layer_properties_lin_fields);
        ((TextView) fieldsLinearLayout.findViewById(R.id.lst_layer_properties_item_text_caption))
                .setText(getString(R.string.act_layer_properties_fields));

        // Символы
        symbolCategoryText = findViewById(R.id.act_layer_properties_txt_symbology_subtitle);
        symbologyView = findViewById(R.id.act_layer_properties_symbology_layout);

        // Цвет заливки
        fillColorDivider = findViewById(R.id.act_layer_properties_lin_fill_color_divider);

        fillColorLinearLayout = findViewById(R.id.act_layer_properties_lin_fill_color);
        ((TextView) fillColorLinearLayout.findViewById(R.id.lst_layer_properties_item_text_caption))
                .setText(getString(R.string.act_layer_properties_select_fill_color));

        colorImageView = fillColorLinearLayout.findViewById(R.id.lst_layer_properties_item_img);
        colorImageView.setImageDrawable(DefaultIcons.simple_cell_arrow());
        ((Button) fillColorLinearLayout.findViewById(R.id.lst_layer_properties_item_field_label))
                .setVisibility(View.VISIBLE);

        // Replaces the arrow set just above with the color background resource. loadSimpleSymbol
        // and onColorSelected cast this drawable to GradientDrawable to tint it.
        colorImageView.setImageResource(R.drawable.bg_layer_color);
        colorImageView.setVisibility(View.VISIBLE);

        fillColorDivider.setVisibility(View.GONE);
        fillColorLinearLayout.setVisibility(View.GONE);

        // Кастомизация символов
        customizeSymbologyLinearLayout = findViewById(R.id.act_layer_properties_lin_customize_symbology);
        ((TextView) customizeSymbologyLinearLayout.findViewById(R.id.lst_layer_properties_item_text_caption))
                .setText(getString(R.string.act_layer_properties_customize_symbology));

        ImageView customizeSymbologyArrow = customizeSymbologyLinearLayout.findViewById(R.id.lst_layer_properties_item_img);
        customizeSymbologyArrow.setImageDrawable(DefaultIcons.simple_cell_arrow());
        customizeSymbologyArrow.setVisibility(View.VISIBLE);

        // Лейблы
        labelsLinearLayout = findViewById(R.id.act_layer_properties_lin_labels);
        ((TextView) labelsLinearLayout.findViewById(R.id.lst_layer_properties_item_text_caption))
                .setText(getString(R.string.act_layer_properties_labels));

        labelsSwitchCompat = labelsLinearLayout.findViewById(R.id.lst_layer_properties_item_switch);
        labelsSwitchCompat.setVisibility(View.VISIBLE);

        // Поле для лейблов
        labelFieldDivider = findViewById(R.id.act_layer_properties_lin_label_field_divider);
        labelFieldLinearLayout = findViewById(R.id.act_layer_properties_lin_label_field);

        labelFieldDivider.setVisibility(View.GONE);
        labelFieldLinearLayout.setVisibility(View.GONE);

        ((TextView) labelFieldLinearLayout.findViewById(R.id.lst_layer_properties_item_text_caption))
                .setText(getString(R.string.act_layer_properties_label_field));

        labelFieldButton = labelFieldLinearLayout.findViewById(R.id.lst_layer_properties_item_field_label);
        labelFieldButton.setVisibility(View.VISIBLE);

        // Кастомизация лейблов
        customizeLabelsDivider = findViewById(R.id.act_layer_properties_lin_customize_labels_divider);
        customizeLabelsLinearLayout = findViewById(R.id.act_layer_properties_lin_customize_labels);

        customizeLabelsDivider.setVisibility(View.GONE);
        customizeLabelsLinearLayout.setVisibility(View.GONE);

        ((TextView) customizeLabelsLinearLayout.findViewById(R.id.lst_layer_properties_item_text_caption))
                .setText(getString(R.string.act_layer_properties_customize_label));

        ImageView customizeLabelsArrow = customizeLabelsLinearLayout.findViewById(R.id.lst_layer_properties_item_img);
        customizeLabelsArrow.setImageDrawable(DefaultIcons.simple_cell_arrow());
        customizeLabelsArrow.setVisibility(View.VISIBLE);

        // Система координат
        ((TextView) findViewById(R.id.lst_layer_properties_coordinate_system_text))
                .setText(getSpatialReferenceText());
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (caption != null) {
            setTitle(caption);
        }
        // The symbology view receives the same layer that was read from the intent.
        symbologyView.setMapLayer(mapLayer);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();
        // Opens the fields screen, using the layer name as its caption and passing the layer
        // along.
        fieldsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("gpkg_prprt_field");
                Intent intent = new Intent(LayerPropertiesActivity.this, FieldsActivity.class);
                intent.putExtra(FieldsActivity.KEY_INTENT_CAPTION, mapLayer.getName());
                intent.putExtra(FieldsActivity.KEY_INTENT_MAP_LAYER, mapLayer);
                startActivity(intent, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
            }
        });

        // The color dialog starts from the color of the symbol stored in the swatch tag. This
        // activity is the handler, so the chosen color comes back through onColorSelected.
        fillColorLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Symbol symbol = (Symbol) colorImageView.getTag();
                int color = SymbologyUtils.getColor(symbol, false);
                Actions colorActions = SymbologyUtils.getColorActions();
                colorDialog = new ColorDialog(LayerPropertiesActivity.this);
                colorDialog.show(color, colorActions, LayerPropertiesActivity.this);
            }
        });

        customizeSymbologyLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("gpkg_prprt_customize_syml");
                Intent customizeSymbologyIntent = SymbologyUtils
                        .startSymbology(LayerPropertiesActivity.this,
                                mapLayer, shapeRenderer);
                startActivity(customizeSymbologyIntent,
                        com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
            }
        });

        // Tapping anywhere on the row flips the switch, and the switch listener below does the
        // actual work.
        labelsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                labelsSwitchCompat.setChecked(!labelsSwitchCompat.isChecked());
            }
        });

        // Checking the switch adds a label renderer only if none is held. Unchecking removes the
        // labels, saves the layer and hides the label rows. getRenderers and addLabelRenderer also
        // call setChecked. They set labelRenderer first, so this listener then has nothing to add
        // or remove.
        labelsSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logEvent("gpkg_prprt_use_label");
                if (isChecked) {
                    if (labelRenderer == null) {
                        addLabelRenderer();
                    }
                } else {
                    if (labelRenderer != null) {
                        // Looks the renderer up again after each removal, so every LabelRenderer
                        // on the layer is removed, not just the first one.
                        LabelRenderer renderer = featureLayer.getRenderer(LabelRenderer.class);
                        while (renderer != null) {
                            featureLayer.removeRenderer(renderer);
                            renderer = featureLayer.getRenderer(LabelRenderer.class);
                        }
                        LayerSerializer.save(featureLayer);
                        labelRenderer = null;
                        invalidateLabelView();
                    }
                }
            }
        });

        // Offers the label-capable fields as names. A result of -1 counts as a confirmed choice.
        // The button then shows the renderer's resulting expression rather than the raw field
        // name. This branch does not save the layer itself; onDestroy saves it.
        labelFieldLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseStringDialog chooseStringDialog = new ChooseStringDialog(LayerPropertiesActivity.this);
                List<Field> fields = SymbologyUtils.getLabelFields(featureLayer);
                Message header = new Message(R.string.header_select_label_field, "");
                chooseStringDialog.show(header, SymbologyUtils.getFieldsNames(fields), true);
                chooseStringDialog.setResultListener(new ResultListener() {
                    @Override
                    public boolean onResult(Dialog dlg) {
                        if (dlg.getResult() == -1) {
                            logEvent("gpkg_prprt_use_label_field");
                            String field = (String) dlg.getData();
                            labelRenderer.setExpression(field, true);
                            String expression = labelRenderer.getExpression();
                            labelFieldButton.setText(expression);
                        }
                        return true;
                    }
                });
            }
        });

        // Opens the label styling screen for the same layer.
        customizeLabelsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent labelsIntent = new Intent(LayerPropertiesActivity.this, LabelsActivity.class);
                labelsIntent.putExtra(LabelsActivity.KEY_INTENT_GPKG_LAYER, mapLayer);
                startActivity(labelsIntent, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
            }
        });
    }

    /**
     * Returns an empty string when no layer was passed; otherwise it formats the layer's spatial
     * reference.
     */
    private String getSpatialReferenceText() {
        if (mapLayer == null) {
            return "";
        }
        return CMBasicKt.getInfo(mapLayer.getSpatialReference());
    }

    /**
     * Keeps the label-field and customize-labels rows in step with labelRenderer: shown with the
     * current expression while a renderer exists, cleared and hidden otherwise.
     */
    private void invalidateLabelView() {
        if (labelRenderer != null) {
            String expression = labelRenderer.getExpression();
            labelFieldButton.setText(expression);
            labelFieldDivider.setVisibility(View.VISIBLE);
            labelFieldLinearLayout.setVisibility(View.VISIBLE);
            customizeLabelsDivider.setVisibility(View.VISIBLE);
            customizeLabelsLinearLayout.setVisibility(View.VISIBLE);
        } else {
            labelFieldButton.setText("");
            labelFieldDivider.setVisibility(View.GONE);
            labelFieldLinearLayout.setVisibility(View.GONE);
            customizeLabelsDivider.setVisibility(View.GONE);
            customizeLabelsLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the symbol's existing alpha and replaces only the color. For example, a current color
     * of 0x80FF0000 gives Color.alpha 128, and that value is passed to setColor along with the
     * picked color. The swatch is then tinted, the layer is saved and the symbology view is
     * redrawn.
     */
    @Override
    public void onColorSelected(int color) {
        Symbol tag = (Symbol) colorImageView.getTag();
        int alpha = Color.alpha(SymbologyUtils.getColor(tag, true));
        SymbologyUtils.setColor(tag, color, alpha);

        GradientDrawable drawable = (GradientDrawable) colorImageView.getDrawable();
        drawable.setColor(color);

        LayerSerializer.save(featureLayer);
        symbologyView.invalidateViews();
    }

    /**
     * Waits for the switch's first pre-draw and removes the listener right away, so the load runs
     * once per resume. The screen is therefore rebuilt from the layer's current renderers each
     * time it resumes. Returning false cancels that one drawing pass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        labelsSwitchCompat.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                labelsSwitchCompat.getViewTreeObserver().removeOnPreDrawListener(this);
                layerLoader.waitLoad(mapLayer, new LayerLoader.Callback() {
                    @Override
                    public void onLoad(MapLayer layer) {
                        // The loaded layer is cast back to GPKGMapLayer to reach its feature
                        // layer.
                        featureLayer = ((GPKGMapLayer) layer).getFeatureLayer();
                        loadRenderers();
                    }
                });

                return false;
            }
        });
    }

    /**
     * Clears the subtitle and hides the color row first, so nothing stale remains when a later
     * check returns early. Unique-value symbology shows only the categories subtitle. A simple
     * assigner also loads its single symbol into the color row. Any other type leaves the subtitle
     * empty.
     */
    private void loadRenderers() {
        symbolCategoryText.setText("");
        symbologyView.invalidateViews();

        fillColorDivider.setVisibility(View.GONE);
        fillColorLinearLayout.setVisibility(View.GONE);

        if (featureLayer == null) {
            return;
        }

        getRenderers();
        if (shapeRenderer == null) {
            return;
        }

        SymbolAssigner assigner = shapeRenderer.getSymbolAssigner();
        if (assigner == null) {
            return;
        }

        switch (assigner.getType()) {
            case UNIQUE_VALUE:
                symbolCategoryText.setText(getString(R.string.act_layer_properties_categories));
                break;

            case SIMPLE:
                symbolCategoryText.setText(getString(R.string.act_layer_properties_single_symbol));
                Symbol symbol = ((SimpleSymbolAssigner) assigner).getSymbol();
                loadSimpleSymbol(symbol);
                break;

            default:
                break;
        }
    }

    /**
     * Walks the renderers by index. A renderer whose lookup throws is treated as null and skipped.
     * If several renderers share a type, the last one wins. When no label renderer exists, the
     * switch is unchecked and the label rows are hidden.
     */
    private void getRenderers() {
        labelRenderer = null;
        shapeRenderer = null;
        int rendererCount = featureLayer.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            FeatureRenderer renderer = null;
            try {
                renderer = featureLayer.getRenderer(i);
            } catch (Exception ignored) {
            }
            if (renderer instanceof LabelRenderer) {
                // labelRenderer is set before setChecked(true), so the switch listener sees an
                // existing renderer and does not add a second one.
                labelRenderer = (LabelRenderer) renderer;
                labelsSwitchCompat.setChecked(true);
                invalidateLabelView();
            } else if (renderer instanceof ShapeRenderer) {
                shapeRenderer = (ShapeRenderer) renderer;
            }
        }
        if (labelRenderer == null) {
            labelsSwitchCompat.setChecked(false);
            invalidateLabelView();
        }
    }


    /**
     * The color row appears only for symbols that have a color. Storing the symbol as the swatch
     * tag lets the click handler and onColorSelected act on this same symbol.
     */
    private void loadSimpleSymbol(Symbol symbol) {
        if (SymbologyUtils.hasColor(symbol)) {
            GradientDrawable drawable = (GradientDrawable) colorImageView.getDrawable();
            drawable.setColor(SymbologyUtils.getColor(symbol, false));

            fillColorDivider.setVisibility(View.VISIBLE);
            fillColorLinearLayout.setVisibility(View.VISIBLE);
            colorImageView.setTag(symbol);
        }
    }

    /**
     * If SymbologyUtils cannot build a renderer, the switch goes back off and an info dialog is
     * shown. Because labelRenderer is null at that point, the listener removes nothing. Otherwise
     * the renderer is attached, saved and its rows are shown.
     */
    private void addLabelRenderer() {
        labelRenderer = SymbologyUtils.getLabelRenderer(featureLayer);
        if (labelRenderer == null) {
            labelsSwitchCompat.setChecked(false);
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.show(new Message(R.string.header_attention, R.string.msg_cant_create_labeling));
        } else {
            featureLayer.addRenderer(labelRenderer);
            LayerSerializer.save(featureLayer);
            invalidateLabelView();
        }
    }

    /**
     * Up navigation finishes and reports the item as handled. Every other item returns false,
     * whatever the superclass returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Both back and up end here, so the layer is always returned with RESULT_OK.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(KEY_INTENT_MAP_LAYER, mapLayer);
        setResult(RESULT_OK, intent);

        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Saves the layer one last time, which also covers label expression changes that were not
     * saved on selection. Any exception from the save is ignored so destruction still completes.
     */
    @Override
    protected void onDestroy() {
        if (featureLayer != null) {
            try {
                LayerSerializer.save(featureLayer);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }
}
