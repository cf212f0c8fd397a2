/*
 * Shows one level of a layer legend tree and lets the user move down into group layers. The intent
 * supplies the title, the layers for this level, the parent path, the map layer and the combined
 * opacity of the groups above. readArguments builds the adapter from these before the views exist.
 * Tapping a group that has children starts another instance of this screen with those children.
 * Leaving the screen returns the map layer as a RESULT_OK result. For a DynamicMapLayer, the load
 * callback saves first-seen visibility snapshots, and at the top level in cascade mode it adjusts
 * group visibility through init.
 */
package com.zenvozo.cm_legend;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.controls.core.keeper.Keeper;
import com.zenvozo.carrymap.controls.core.legend.LegendManager;
import com.zenvozo.carrymap.controls.core.legend.model.LegendSublayer;
import com.zenvozo.carrymap.sdk.carto.GroupLayer;
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer;
import com.zenvozo.carrymap.sdk.map.layer.ILayer;
import com.zenvozo.carrymap.sdk.map.layer.IOpacityLayer;
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cmstandard_settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

@Layout(layoutName = "act_legend_inner", toolbarName = "tool_bar")
public class LegendInnerActivity extends BasicActivity<CMBasic.Application<?, ?>> {

    private static final String TAG = LegendInnerActivity.class.getName();

    public static final String KEY_INTENT_TITLE = TAG + ".key_intent_title";

    public static final String KEY_INTENT_KEEPER_LAYERS = TAG + ".key_intent_layers";

    public static final String KEY_INTENT_MAP_LAYER = TAG + ".key_intent_map_layer";

    public static final String KEY_INTENT_PARENT_LAYER = TAG + ".key_intent_parent_layer";

    public static final String KEY_INTENT_PARENT_OPACITY = TAG + ".key_intent_parent_opacity";


    private ExpandableListView contentListView;

    private String title;

    private LegendManager legendManager;

    /**
     * Layers shown at this level. They stay null when no keeper extra was passed, and then onLoad
     * adds nothing to the adapter.
     */
    private Collection<? extends ILayer> layers;

    private LegendInnerAdapter contentAdapter;

    /**
     * Path of VisibilityLayer links from this level up to the top. It is null on the top-level
     * screen.
     */
    private VisibilityLayer parentLayer;

    private MapLayer mapLayer;

    private SettingsManager settingsManager;

    private LayerVisibilityManager layerVisibilityManager;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        legendManager = new LegendManager(this);
        settingsManager = new SettingsManager(this);
        layerVisibilityManager = new LayerVisibilityManager(this);
        readArguments();
    }

    private void readArguments() {
        Intent arguments = getIntent();
        title = arguments.getStringExtra(KEY_INTENT_TITLE);
        Keeper keeper = (Keeper) arguments.getSerializableExtra(KEY_INTENT_KEEPER_LAYERS);
        Keeper parentLayerKeeper = (Keeper) arguments.getSerializableExtra(KEY_INTENT_PARENT_LAYER);


        // A missing keeper extra leaves the matching field null instead of failing.
        if (keeper != null) layers = (Collection<? extends ILayer>) keeper.poll(true);
        if (parentLayerKeeper != null)
            parentLayer = (VisibilityLayer) parentLayerKeeper.poll(true);
        mapLayer = (MapLayer) arguments.getSerializableExtra(KEY_INTENT_MAP_LAYER);

        // For each direct child, a snapshot is stored only when its uid is not stored yet, so the
        // first recorded state is kept on later visits. init runs only in cascade mode and only on
        // the top-level screen.
        if (mapLayer instanceof DynamicMapLayer)
            new LayerLoader(getDisposeHelper()).waitLoad(mapLayer, new LayerLoader.Callback() {
                @Override
                public void onLoad(MapLayer layer) {
                    DynamicMapLayer dynamicLayer = (DynamicMapLayer) layer;
                    for (ILayer childLayer : dynamicLayer.getLayers()) {
                        if (!layerVisibilityManager.contains(childLayer.getUid()))
                            layerVisibilityManager.put(new VisibilityPseudoLayer(childLayer));
                        if (settingsManager.isCascadeModeOn() && parentLayer == null) {
                            init(childLayer);
                        }
                    }
                }
            });
        // The visibility switch is hidden for the layer type "gpkg_layer" and shown for every
        // other type.
        boolean createSwitches = !mapLayer.getType().equals("gpkg_layer");
        contentAdapter = new LegendInnerAdapter(LegendInnerActivity.this, getDisposeHelper(), parentLayer, createSwitches);
        // The default of 1 means the top level draws symbols at their own opacity.
        contentAdapter.parentOpacity = arguments.getFloatExtra(KEY_INTENT_PARENT_OPACITY, 1);

    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        contentListView = (ExpandableListView) findViewById(R.id.act_legend_inner_lst_content);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        contentListView.setAdapter(contentAdapter);

    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        contentListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group whose layer is an IGroupLayer with at least one child opens a nested
                // screen. All other groups fall through to the return at the end.
                LegendSublayer sublayer = (LegendSublayer) contentAdapter.getGroup(groupPosition);
                ILayer layer = sublayer.getLayer();

                if (layer instanceof IGroupLayer) {
                    IGroupLayer groupLayer = (IGroupLayer) layer;
                    // The children are copied before they are reversed, so the group layer's own
                    // list keeps its order.
                    ArrayList<ILayer> layers = new ArrayList<>(groupLayer.getLayers());
                    if (!layers.isEmpty()) {
                        Collections.reverse(layers);
                        Intent intent = new Intent(LegendInnerActivity.this, LegendInnerActivity.class);
                        intent.putExtra(KEY_INTENT_TITLE, layer.getName());

                        float opacity = 1;
                        if (groupLayer instanceof IOpacityLayer)
                            opacity = ((IOpacityLayer) groupLayer).getOpacity();

                        // Opacity builds up along the path. For example, a group at 0.5 under a
                        // parent factor of 0.8 passes 0.4 to the child screen, which multiplies
                        // each legend item's opacity by it.
                        opacity *= contentAdapter.parentOpacity;
                        intent.putExtra(KEY_INTENT_PARENT_OPACITY, opacity);
                        intent.putExtra(KEY_INTENT_KEEPER_LAYERS, new Keeper(layers));
                        // The current path is extended by this group, so the child screen gets a
                        // link whose parent is this screen's link.
                        intent.putExtra(KEY_INTENT_PARENT_LAYER, new Keeper(new VisibilityLayer(parentLayer, layer, null)));
                        intent.putExtra(KEY_INTENT_MAP_LAYER, mapLayer);
                        startActivity(intent, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left);
                        // Returning false lets the list still do its default expand or collapse
                        // for the tapped group.
                        return false;
                    }
                }

                // Returning true consumes the click, so empty or single-item groups never expand.
                // Groups with several legend items expand to show them.
                return sublayer.isEmpty() || sublayer.isSingle();

            }

        });

    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        super.onLoad(savedInstanceState);
        setTitle(getCorrectString(title));
        if (layers != null) {
            contentAdapter.setAll(legendManager.createSublayer(layers));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so that switch states changed on a nested screen appear when the user
        // comes back.
        contentListView.invalidateViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button works like Back: the result is set before the activity finishes.
                onFinish();
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        onFinish();
        super.onBackPressed();
    }

    public void onFinish() {
        // The incoming intent is reused as the result, with the map layer whose visibility flags
        // may have changed added to it.
        Intent result = getIntent();
        result.putExtra(KEY_INTENT_MAP_LAYER, mapLayer);
        setResult(RESULT_OK, result);
    }

    // Hides a group layer when none of its children is visible.
    public void init(ILayer layer) {


        // The tree is walked depth-first. A hidden child first has all of its descendants hidden
        // and is then processed itself, so each group is settled only after its subtree. For
        // example, a group with A hidden and B visible stays visible, and everything under A is
        // turned off.
        if (layer instanceof IGroupLayer)
            if (!((IGroupLayer) layer).getLayers().isEmpty()) {
                GroupLayer mapLayer = (GroupLayer) layer;
                for (ILayer childLayer : mapLayer.getLayers()) {
                    if (!((IVisibilityLayer) childLayer).isVisible())
                        disableChildsVisibility(childLayer);
                    init(childLayer);
                }
                for (ILayer childLayer : mapLayer.getLayers()) {
                    if (((IVisibilityLayer) childLayer).isVisible()) {
                        return;
                    }
                }
                ((IVisibilityLayer) layer).setVisible(false);
            }

    }

    /**
     * Hides every descendant of the layer but not the layer itself. A layer that is not a group,
     * or a group with no children, is left as it is.
     */
    public void disableChildsVisibility(ILayer layer) {
        if (!(layer instanceof IGroupLayer)) return;
        if (((IGroupLayer) layer).getLayers().isEmpty()) return;

        for (ILayer child : ((IGroupLayer) layer).getLayers()) {
            ((IVisibilityLayer) child).setVisible(false);
            disableChildsVisibility(child);
        }
    }

}
