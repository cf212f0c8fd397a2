/*
 * Edits the text symbol of a layer's labels. After the GeoPackage layer from the intent loads, the
 * symbol comes from its LabelRenderer only when that renderer has a SimpleSymbolAssigner holding a
 * TextSymbol; otherwise symbol stays null and the size, colour and halo controls change nothing.
 * The views are filled from the symbol. Each change from the seek bar, colour dialog or halo
 * switch goes into the symbol and is saved at once with LayerSerializer. Size is stored in
 * millimetres and shown in points from MIN_SIZE_PT to MAX_SIZE_PT.
 */
package com.zenvozo.cm_symbology;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.LabelRenderer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.display.TextSymbol;
import com.zenvozo.carrymap.sdk.drawing.FontDef;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.util.SDKUtils;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_icons.ColorAction;
import com.zenvozo.cm_icons.ColorDialog;

/**
 * The style of a layer's labels: font size in points, colour and halo. Each change is saved at once.
 */
@Layout(layoutName = "act_labels", toolbarName = "tool_bar")
public class LabelsActivity extends BasicActivity implements ColorAction.Handler {
    private static final String TAG = LabelsActivity.class.getName();

    public static final String KEY_INTENT_GPKG_LAYER = TAG + ".key_intent_gpkg_layer";

    /**
     * Seek bar progress 0 to 26 maps to 4 to 30 points.
     */
    private static final int MIN_SIZE_PT = 4;
    private static final int MAX_SIZE_PT = 30;

    private GPKGMapLayer mapLayer;
    private FeatureLayer featureLayer;
    private TextSymbol symbol;

    private TextView sizeTextView;
    private SeekBar sizeSeekBar;
    private RelativeLayout colorRelativeLayout;
    private ImageView colorImageView;
    private SwitchCompat haloSwitchCompat;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        mapLayer = (GPKGMapLayer) getIntent().getSerializableExtra(KEY_INTENT_GPKG_LAYER);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        sizeTextView = (TextView) findViewById(R.id.act_labels_txt_size);
        sizeSeekBar = (SeekBar) findViewById(R.id.act_labels_skb_size);
        colorRelativeLayout = (RelativeLayout) findViewById(R.id.act_labels_rel_color);
        colorImageView = (ImageView) findViewById(R.id.act_labels_img_color);
        haloSwitchCompat = (SwitchCompat) findViewById(R.id.act_labels_switch_halo);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.act_layer_properties_customize_label);
        // A max of 26 lets progress plus MIN_SIZE_PT reach exactly 30.
        sizeSeekBar.setMax(MAX_SIZE_PT - MIN_SIZE_PT);
    }

    @Override
    protected void onFirstLoad() {
        super.onFirstLoad();

        // Loads the layer before the renderer is read; featureLayer is set here, before any save
        // can run.
        new LayerLoader(getActivityDisposeHelper()).waitLoad(mapLayer, new LayerLoader.Callback() {
            @Override
            public void onLoad(MapLayer layer) {
                featureLayer = mapLayer.getFeatureLayer();
                LabelRenderer renderer = featureLayer.getRenderer(LabelRenderer.class);
                if (renderer != null && renderer.getSymbolAssigner() instanceof SimpleSymbolAssigner
                        && ((SimpleSymbolAssigner) renderer.getSymbolAssigner()).getSymbol() instanceof TextSymbol) {
                    symbol = (TextSymbol) ((SimpleSymbolAssigner) renderer.getSymbolAssigner()).getSymbol();
                    invalidateViews();
                }
            }
        });
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skipping changes not made by the user keeps setProgress in invalidateViews from
                // saving an unchanged size.
                if (!fromUser || symbol == null) {
                    return;
                }
                // Points go to millimetres: progress 8 is 12 pt, stored as ptToMm(12).
                symbol.setSize(SDKUtils.ptToMm(MIN_SIZE_PT + progress));
                sizeTextView.setText(String.valueOf(MIN_SIZE_PT + progress));
                save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        colorRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (symbol != null) {
                    new ColorDialog(LabelsActivity.this).show(symbol.getFontDef().getColor(),
                            SymbologyUtils.getColorActions(), LabelsActivity.this);
                }
            }
        });

        haloSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips when the switch already matches the halo, as when invalidateViews calls
                // setChecked, so nothing is saved twice.
                if (symbol == null || isChecked == symbol.getHaloSize() > 0) {
                    return;
                }
                // On takes the default halo dimension; off sets 0, which reads as no halo.
                symbol.setHaloSize(isChecked ? ADE.getFloat(R.dimen.act_labels_default_font_halo) : 0);
                save();
            }
        });
    }

    private void invalidateViews() {
        // Millimetres back to whole points: ptToMm(12) divided by ptToMm(1) rounds to 12, progress
        // 8. A size outside 4 to 30 shows its own number while the bar clamps at an end.
        int size = (int) Math.round(symbol.getSize() / SDKUtils.ptToMm(1));
        sizeSeekBar.setProgress(size - MIN_SIZE_PT);
        sizeTextView.setText(String.valueOf(size));
        ((GradientDrawable) colorImageView.getDrawable()).setColor(symbol.getFontDef().getColor());
        haloSwitchCompat.setChecked(symbol.getHaloSize() > 0);
    }

    @Override
    public void onColorSelected(int color) {
        FontDef fontDef = symbol.getFontDef();
        fontDef.setColor(color);
        // Written back with setFontDef, so the change does not rely on getFontDef returning the
        // symbol's own object.
        symbol.setFontDef(fontDef);
        ((GradientDrawable) colorImageView.getDrawable()).setColor(color);
        save();
    }

    private void save() {
        // Saves the whole feature layer, which holds the label renderer and its symbol.
        LayerSerializer.save(featureLayer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the home item is handled; it finishes the screen.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        finish();
        return true;
    }
}
