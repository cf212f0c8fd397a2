/*
 * Binds search results into an expandable list where each group is one searched layer and each
 * child is a found row with a preview image, caption and layer caption. A group is captioned by
 * the layer's title value or its file name. In an expanded group, positions from a fixed index on
 * become a view more entry, and tapping it hands the group to the registered listener. Every child
 * holder gets the same in-memory bitmap cache and the dispose helper passed in, so all row
 * previews go through one cache.
 */
package com.zenvozo.cm_search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.cache.Cache;
import com.zenvozo.ade.core.cache.manager.memory.BmpMemoryManager;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.ui.adapter.Layout;
import com.zenvozo.ade.ui.adapter.expandable.ExpandableLayoutAdapter;
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder;
import com.zenvozo.carrymap.sdk.cmf.CMMapLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.search.SearchResult;
import com.zenvozo.carrymap.sdk.search.Searchable;
import com.zenvozo.cm_objects.ObjectsAdapter;

@Layout(layoutName = "lst_search_item_group", childLayoutName = "lst_search_item")
public class SearchAdapter
        extends ExpandableLayoutAdapter<SearchGroup, DetectRow, SearchAdapter.GroupHolder, SearchAdapter.ChildHolder> {

    private final DisposeHelper disposeHelper;
    /**
     * Pixel edge length for previews, read once from the list image width dimension.
     */
    private final int symbolSize;
    private final Cache<Bitmap> cache;
    /**
     * Optional; while null, taps on the view more entry do nothing.
     */
    private OnShowMoreListener showMoreListener;

    public SearchAdapter(Context context, DisposeHelper disposeHelper) {
        super(context);
        this.disposeHelper = disposeHelper;
        symbolSize = getResources().getDimensionPixelSize(R.dimen.lst_objects_image_w);
        cache = new Cache<>(new BmpMemoryManager());
    }

    public void setShowMoreListener(OnShowMoreListener showMoreListener) {
        this.showMoreListener = showMoreListener;
    }

    @Override
    protected GroupHolder onCreateGroupHolder(View layout) {
        return new GroupHolder(layout);
    }

    @Override
    protected void onLoadGroupContent(GroupHolder holder, SearchGroup search, int groupPosition, boolean isExpanded) {
        try {
            // The cast is unchecked; a result of another type, or a null anywhere in this chain,
            // throws and is swallowed below, so a reused holder keeps whatever caption it showed
            // before.
            @SuppressWarnings("unchecked")
            SearchResult<Searchable> result = (SearchResult<Searchable>) search.getSearchData().getDetectResult();
            Searchable searchable = result.getDetectable();
            if (searchable instanceof CMMapLayer) {
                CMMapLayer layer = (CMMapLayer) searchable;
                String titleField = layer.titleObservable.getCurrentValue();
                // A CM layer with an empty title value is captioned by its file name instead; any
                // other Searchable type leaves the caption unchanged.
                if (titleField.isEmpty()) {
                    titleField = layer.getFile().getName();
                }
                holder.captionTextView.setText(titleField);
            } else if (searchable instanceof GPKGMapLayer) {
                holder.captionTextView.setText(((GPKGMapLayer) searchable).getFile().getName());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected ChildHolder onCreateChildHolder(View layout) {
        return new ChildHolder(disposeHelper, cache, layout);
    }

    @Override
    protected void onSetChildListeners(ChildHolder holder) {
        super.onSetChildListeners(holder);
        // The click handler reads the group from the view's tag, which onLoadChildContent sets
        // before showing the view, so one listener serves whichever group the recycled holder
        // currently shows.
        holder.viewMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchGroup group = (SearchGroup) v.getTag();
                if (showMoreListener != null) {
                    showMoreListener.onShowMore(group);
                }
            }
        });
    }

    @Override
    protected void onLoadChildContent(ChildHolder holder,
                                      DetectRow detectRow,
                                      int groupPosition,
                                      int childPosition,
                                      boolean isExpanded) {
        SearchGroup group = getGroup(groupPosition);
        // Positions 0 to 4 show rows and any later position shows the view more entry, so a group
        // filled with MAX_COUNT_IN_GROUP + 1 rows shows five rows and one view more link.
        if (isViewMore(childPosition, isExpanded)) {
            holder.viewMore.setTag(group);
            holder.viewMore.setVisibility(View.VISIBLE);
        } else {
            holder.viewMore.setVisibility(View.GONE);
            // загрузить изображение
            holder.loadPreview(symbolSize, detectRow);
            // определение названия
            String title = detectRow.getCaption();
            // Null or empty captions get a placeholder string so the name line is never blank.
            if (title == null || title.equals("")) {
                title = ADE.getString(R.string.no_data_name);
            }
            holder.nameTextView.setText(title);
            // определение имени слоя
            holder.featureTextView.setText(detectRow.getLayerCaption());
        }
        // линия-разделитель
        setVisibility(!isExpanded, holder.dividerView);
    }

    /**
     * Position 5 with isExpanded true gives the view more entry, while position 5 with isExpanded
     * false gives a normal row.
     */
    private boolean isViewMore(int childPosition, boolean isExpanded) {
        return childPosition >= 5 && isExpanded;
    }

    public interface OnShowMoreListener {

        void onShowMore(SearchGroup group);
    }

    public static class GroupHolder extends ViewsHolder {

        private final TextView captionTextView;

        public GroupHolder(View layout) {
            super(layout);
            captionTextView = (TextView) findViewById(R.id.lst_search_item_group_txt_caption);
        }

        public TextView getCaptionTextView() {
            return captionTextView;
        }

    }

    /**
     * Reuses the object list holder for preview, name and layer text, and adds references to the
     * included object view and the view more view so one child layout can show either.
     */
    public static class ChildHolder extends ObjectsAdapter.Holder {

        private final View viewObject;
        private final View viewMore;

        public ChildHolder(DisposeHelper disposeHelper, Cache<Bitmap> cache, View layout) {
            super(disposeHelper, cache, layout);
            viewObject = findViewById(R.id.lst_search_item_inc_object);
            viewMore = findViewById(R.id.lst_search_item_inc_view_more);
        }


    }
}
