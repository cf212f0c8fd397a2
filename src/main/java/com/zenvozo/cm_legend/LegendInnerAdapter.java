/*
 * Binds legend rows for one tree level to an expandable list. Each group row is a LegendSublayer
 * and each child row is one of its LegendItems. A group row shows a symbol or an expand indicator,
 * a label, and a switch tied to the layer through the view tag. Turning the switch sets the
 * layer's visibility, and in cascade mode it pushes that state down to the descendants. Symbol
 * bitmaps load on tasks tied to disposeHelper, with alpha equal to the item's opacity times
 * parentOpacity.
 */
package com.zenvozo.cm_legend;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapSource;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.ui.adapter.Layout;
import com.zenvozo.ade.ui.adapter.expandable.ExpandableLayoutAdapter;
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.controls.core.legend.model.LegendItem;
import com.zenvozo.carrymap.controls.core.legend.model.LegendSublayer;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.GroupLayer;
import com.zenvozo.carrymap.sdk.carto.Layer;
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer;
import com.zenvozo.carrymap.sdk.map.layer.ILayer;
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer;
import com.zenvozo.carrymap.sdk.services.ags.model.AGSLayer;
import com.zenvozo.cm_icons.DefaultIcons;
import com.zenvozo.cmstandard_settings.SettingsManager;

@Layout(layoutName = "lst_legend_inner_group", childLayoutName = "lst_legend_inner_item")
public class LegendInnerAdapter extends ExpandableLayoutAdapter<LegendSublayer, LegendItem, LegendInnerAdapter.GroupHolder, LegendInnerAdapter.ChildHolder> {

    private final DisposeHelper disposeHelper;

    private final BitmapSize symbolSize;

    private final VisibilityLayer currentLayer;

    /**
     * Set by the activity after construction. It is the product of the opacities of all groups
     * above this level.
     */
    public float parentOpacity = 1;

    /**
     * Set to false while a group row is being bound and to true once its switch is set. The
     * setChecked call during binding fires the listener, and this flag stops that call from
     * cascading into the children.
     */
    private boolean isInitializationFinished = false;

    /**
     * When false, the switch is still bound to its layer but stays hidden.
     */
    private final boolean switchVisible;

    private final SettingsManager settingsManager = new SettingsManager(getContext());

    /**
     * Hides a group's symbol view when its bitmap did not load.
     */
    private ImageView.LoadListener groupLoadListener = new ImageView.LoadListener() {

        @Override
        public void onLoad(ImageView imageView, Bitmap bitmap) {
            setVisibility(bitmap != null, new View[]{imageView});
        }
    };


    LegendInnerAdapter(LegendInnerActivity activity, DisposeHelper disposeHelper, VisibilityLayer currentLayer, boolean switchVisible) {
        super(activity);
        this.disposeHelper = disposeHelper;
        this.symbolSize = BitmapSize.create(R.dimen.lst_legend_inner_img_symbol, R.dimen.lst_legend_inner_img_symbol);
        this.currentLayer = currentLayer;
        this.switchVisible = switchVisible;
    }

    @Override
    protected GroupHolder onCreateGroupHolder(View v) {
        return new GroupHolder(v);
    }

    @Override
    protected void onSetGroupListeners(GroupHolder groupHolder) {
        super.onSetGroupListeners(groupHolder);

        groupHolder.visibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the row's layer, set in setVisibilitySwitch before setChecked, so
                // the listener never reads a tag left from a recycled row.
                IVisibilityLayer layer = (IVisibilityLayer) buttonView.getTag();
                if (layer.isVisible() != isChecked) layer.setVisible(isChecked);

                // FeatureLayer and AGSLayer switches change only their own layer. Other layers
                // copy the new state to all of their descendants.
                if (settingsManager.isCascadeModeOn() && isInitializationFinished && !(layer instanceof FeatureLayer) && !(layer instanceof AGSLayer)) {
                    changeChildsVisibility(layer);
                }
            }

        });

    }

    @Override
    protected void onLoadGroupContent(GroupHolder groupHolder, LegendSublayer sublayer, int groupPosition, boolean isExpanded) {
        // Blocks cascading until this row's switch has been set.
        isInitializationFinished = false;
        ILayer layer = sublayer.getLayer();
        setSymbolImage(groupHolder, sublayer, isExpanded);

        LegendItem item;
        // When isSingle holds and the first item exists, the label comes from that item, with the
        // layer name passed to getCorrectString as the other choice.
        if (sublayer.isSingle() && (item = sublayer.get(0)) != null) {
            String label = Reduction.getCorrectString(item.getLabel(), layer.getName());
            groupHolder.labelTextView.setText(label);

        } else groupHolder.labelTextView.setText(layer.getName());

        // In cascade mode a group is visible only if at least one child is visible
        if (settingsManager.isCascadeModeOn() && layer instanceof GroupLayer) {

            // In cascade mode a group's flag is forced to match its children. For example,
            // children [hidden, visible] set the group visible and return early after the switch
            // is bound. Children that are all hidden set it to false.
            for (Layer childLayer : ((GroupLayer) layer).getLayers()) {
                if (((IVisibilityLayer) childLayer).isVisible()) {
                    ((IVisibilityLayer) layer).setVisible(true);
                    setVisibilitySwitch(groupHolder, layer);
                    return;
                }
            }
            ((IVisibilityLayer) layer).setVisible(false);
        }

        setVisibilitySwitch(groupHolder, layer);

    }

    /**
     * Copies the layer's flag to each child. It recurses below each child except FeatureLayer
     * children, which get the flag while their own children are left untouched.
     */
    private void changeChildsVisibility(ILayer layer) {
        if (layer instanceof IGroupLayer) {
            for (ILayer childLayer : ((IGroupLayer) layer).getLayers()) {
                ((IVisibilityLayer) childLayer).setVisible(((IVisibilityLayer) layer).isVisible());
                if (!(childLayer instanceof FeatureLayer)) changeChildsVisibility(childLayer);
            }
        }
    }


    /**
     * Rows are recycled, so the arrow and background are reset first. One legend item shows its
     * symbol on a plain background. Several items show an indicator that reflects the expanded
     * state. No items show only the arrow.
     */
    private void setSymbolImage(GroupHolder groupHolder, LegendSublayer sublayer, boolean isExpanded) {
        groupHolder.arrowImageView.setVisibility(View.GONE);
        groupHolder.contentLinearLayout.setBackgroundResource(R.drawable.selector_bg_list_group);
        if (sublayer.isSingle()) {
            LegendItem item = sublayer.get(0);
            Task<Void, Void, Bitmap> symbolTask = getSymbolTask(item);
            // For example, an item at 0.5 under a parentOpacity of 0.4 is drawn at alpha 0.2.
            float opacity = item.getOpacity() * parentOpacity;
            groupHolder.symbolImageView.setVisibility(View.VISIBLE);
            groupHolder.symbolImageView.setAlpha(opacity);
            groupHolder.symbolImageView.loadImage(new BitmapSource(0, 0, symbolTask), groupLoadListener);
            groupHolder.contentLinearLayout.setBackgroundResource(R.color.bg_activity);

        } else if (!sublayer.isEmpty()) {
            groupHolder.symbolImageView.setVisibility(View.VISIBLE);
            groupHolder.symbolImageView.setAlpha(1f);
            int iconResId = isExpanded ? R.drawable.img_legend_group_indicator_expanded : R.drawable.img_legend_group_indicator_collapsed;
            groupHolder.symbolImageView.setImageResource(iconResId);
        } else {
            groupHolder.symbolImageView.setVisibility(View.GONE);
            groupHolder.arrowImageView.setVisibility(View.VISIBLE);
        }


    }

    private void setVisibilitySwitch(GroupHolder groupHolder, ILayer layer) {
        if (layer instanceof IVisibilityLayer) {
            IVisibilityLayer visibilityLayer = (IVisibilityLayer) layer;
            groupHolder.visibilitySwitch.setTag(visibilityLayer);
            groupHolder.visibilitySwitch.setChecked(visibilityLayer.isVisible());
            if (switchVisible)
                groupHolder.visibilitySwitch.setVisibility(View.VISIBLE); else groupHolder.visibilitySwitch.setVisibility(View.GONE);
        } else {
            groupHolder.visibilitySwitch.setVisibility(View.GONE);
        }
        // From here on, switch changes are treated as user actions that can cascade.
        isInitializationFinished = true;
    }


    @Override
    protected ChildHolder onCreateChildHolder(View v) {
        return new ChildHolder(v);
    }

    @Override
    protected void onLoadChildContent(ChildHolder childHolder, LegendItem item, int groupPosition, int childPosition, boolean isLastChild) {
        Task<Void, Void, Bitmap> symbolTask = getSymbolTask(item);
        float opacity = item.getOpacity() * parentOpacity;
        childHolder.symbolImageView.setAlpha(opacity);
        childHolder.symbolImageView.setVisibility(View.VISIBLE);
        childHolder.symbolImageView.loadImage(new BitmapSource(0, 0, symbolTask));
        childHolder.labelTextView.setText(item.getLabel());
    }

    /**
     * Builds a task that draws the item's symbol at the size from the dimension resource. The task
     * runs in the background, and its lifetime is tied to disposeHelper.
     */
    private Task<Void, Void, Bitmap> getSymbolTask(LegendItem item) {
        return new Task<Void, Void, Bitmap>(disposeHelper) {

            @Override
            protected Bitmap onBackground(Void... params) {
                return item.getEntry().getBitmap(symbolSize.getWidth(), symbolSize.getHeight());
            }

        };

    }

    static class GroupHolder extends ViewsHolder {

        final LinearLayout contentLinearLayout;

        final ImageView symbolImageView;

        final TextView labelTextView;

        final SwitchCompat visibilitySwitch;

        final ImageView arrowImageView;

        GroupHolder(View parentView) {
            super(parentView);
            contentLinearLayout = (LinearLayout) findViewById(R.id.lst_legend_inner_group_lin_content);
            symbolImageView = (ImageView) findViewById(R.id.lst_legend_inner_group_img_symbol);
            labelTextView = (TextView) findViewById(R.id.lst_legend_inner_group_txt_label);
            visibilitySwitch = (SwitchCompat) findViewById(R.id.lst_legend_inner_group_sw_extent);
            arrowImageView = (ImageView) findViewById(R.id.lst_legend_inner_group_img_arrow);
            // The arrow drawable is set once when the holder is created, not on every bind.
            arrowImageView.setImageDrawable(DefaultIcons.simple_cell_arrow());
        }

    }

    static class ChildHolder extends ViewsHolder {

        final ImageView symbolImageView;

        final TextView labelTextView;

        ChildHolder(View parentView) {
            super(parentView);
            symbolImageView = (ImageView) findViewById(R.id.lst_legend_inner_item_img_symbol);
            labelTextView = (TextView) findViewById(R.id.lst_legend_inner_item_txt_label);
        }

    }

}
