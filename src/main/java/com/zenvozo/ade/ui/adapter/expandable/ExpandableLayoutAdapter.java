/*
 * Keeps the full group list, plus an optional filtered list that takes its place while it is set.
 * Writes that race the background filter lock collection and bump generation. performFiltering
 * copies the groups and the generation under that lock, and publishResults drops a result whose
 * generation has since changed, so a late filter cannot bring back groups that were replaced or
 * cleared.
 */
package com.zenvozo.ade.ui.adapter.expandable;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.group.IGroup;
import com.zenvozo.ade.core.util.collection.filter.Filtered;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.core.util.ui.Visibility;
import com.zenvozo.ade.ui.adapter.Layout;
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * 可展开布局适配器
 * </p>
 * Groups and their children shown in the layouts named by the Layout annotation (layoutName for
 * groups, childLayoutName for children). While a filter is applied only the filtered groups are
 * shown.
 *
 * @param <G> 组的类型
 * @param <C> 子项的类型
 * @param <GH> 组视图持有者的类型
 * @param <CH> 子项视图持有者的类型
 */
public abstract class ExpandableLayoutAdapter<G extends IGroup<C>, C, GH extends ViewsHolder, CH extends ViewsHolder>
        extends BaseExpandableListAdapter implements Filterable {

    // null when made without one; resources then come from the application
    private final Context context;
    /**
     * layoutName gives the group rows and childLayoutName the child rows; it is inherited by
     * subclasses of an annotated class.
     */
    private final Layout layout = getClass().getAnnotation(Layout.class);
    private final List<G> collection = new ArrayList<>();
    /**
     * Null means unfiltered; an empty list means the filter matched nothing, so no groups are
     * shown.
     */
    private List<G> collectionFilter;
    // bumped under the lock of collection whenever the groups are replaced or the filter dropped
    private int generation;

    public ExpandableLayoutAdapter() {
        this(null);
    }

    public ExpandableLayoutAdapter(Context context) {
        this.context = context;
    }

    protected abstract GH onCreateGroupHolder(View view);

    protected void onSetGroupListeners(GH holder) {
    }

    protected abstract void onLoadGroupContent(GH holder, G group, int groupPosition, boolean isExpanded);

    protected abstract CH onCreateChildHolder(View view);

    protected void onSetChildListeners(CH holder) {
    }

    protected abstract void onLoadChildContent(CH holder, C child, int groupPosition, int childPosition, boolean isLastChild);

    /**
     * Fills filtered with the groups of original that match the text; by default the groups that
     * are Filtered by a String and match it. Runs off the main thread.
     */
    @SuppressWarnings("unchecked")
    protected void onFiltered(String filterText, ArrayList<G> original, ArrayList<G> filtered) {
        // Groups that are not Filtered are left out whenever a filter is applied; the cast is
        // unchecked, so a Filtered group must take a String query.
        for (G group : original) {
            if (group instanceof Filtered && ((Filtered<String>) group).filterBy(filterText)) {
                filtered.add(group);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        GH holder;
        if (view == null) {
            // The group layout name is resolved only when no recycled view is given.
            view = inflate(layout.layoutName(), parent);
            holder = onCreateGroupHolder(view);
            view.setTag(holder);
            onSetGroupListeners(holder);
        } else {
            holder = (GH) view.getTag();
        }
        // Positions count in the shown list, so they are filtered positions while a filter
        // applies.
        onLoadGroupContent(holder, getGroup(groupPosition), groupPosition, isExpanded);
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        CH holder;
        if (view == null) {
            view = inflate(layout.childLayoutName(), parent);
            holder = onCreateChildHolder(view);
            view.setTag(holder);
            onSetChildListeners(holder);
        } else {
            holder = (CH) view.getTag();
        }
        onLoadChildContent(holder, getChild(groupPosition, childPosition), groupPosition, childPosition, isLastChild);
        return view;
    }

    private View inflate(String layoutName, ViewGroup parent) {
        Context parentContext = parent.getContext();
        // getIdentifier returns 0 for a name that is not a layout.
        int layoutRes = UiUtils.deserializeResource(parentContext, new Pair<>(layoutName, "layout"));
        return LayoutInflater.from(parentContext).inflate(layoutRes, parent, false);
    }

    private List<G> getShown() {
        // Every position-based getter goes through this, so counts and lookups follow the filter.
        return collectionFilter != null ? collectionFilter : collection;
    }

    @Override
    public int getGroupCount() {
        return getShown().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count comes from the group itself, through IGroup.
        return getGroup(groupPosition).size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return getShown().get(groupPosition);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, and hasStableIds reports false so the list does not rely on
        // them.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within one group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public List<G> getCollection() {
        // The live list: changes through it take no lock, do not bump generation and do not
        // notify.
        return collection;
    }

    /**
     * The groups the filter left, or null while no filter is applied.
     */
    public List<G> getCollectionFilter() {
        // This is the list the filter published, not a copy.
        return collectionFilter;
    }

    /**
     * Replaces the groups; an applied filter is dropped.
     */
    public void setAll(Collection<? extends G> groups) {
        // Clearing and refilling under the lock keeps a running filter from copying a half-filled
        // list.
        synchronized (collection) {
            collection.clear();
            collection.addAll(groups);
            // A filter that started earlier now fails the check in publishResults: it copied
            // generation 3, this makes it 4, so its result is dropped.
            generation++;
        }
        collectionFilter = null;
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (collection) {
            collection.clear();
            generation++;
        }
        collectionFilter = null;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter object over the same shared state.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<G> original;
                int started;
                synchronized (collection) {
                    // A snapshot, so onFiltered can iterate while the groups change on another
                    // thread.
                    original = new ArrayList<>(collection);
                    started = generation;
                }
                ArrayList<G> filtered = new ArrayList<>();
                // A null constraint is passed as an empty string.
                onFiltered(constraint == null ? "" : constraint.toString(), original, filtered);
                FilterResults results = new FilterResults();
                // The generation travels with the result so that publishing can tell whether the
                // groups were replaced in the meantime.
                results.values = new Pair<Integer, List<G>>(started, filtered);
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Pair<Integer, List<G>> value = (Pair<Integer, List<G>>) results.values;
                // value.first is an Integer, and comparing it with the int generation unboxes it,
                // so values are compared, not references.
                if (value.first != generation)
                    return;
                // Becomes the shown list, even when it is empty.
                collectionFilter = value.second;
                notifyDataSetChanged();
            }
        };
    }

    public void clearFilter() {
        synchronized (collection) {
            // Bumped so that a filter already running cannot apply its result after the filter is
            // cleared.
            generation++;
        }
        collectionFilter = null;
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        // Without a context, the application's resources are used.
        return context != null ? context.getResources() : ADE.getResources();
    }

    public String getString(int id) {
        return getResources().getString(id);
    }

    public String getString(int id, Object... args) {
        // The args fill the format placeholders of the string.
        return getResources().getString(id, args);
    }

    /** Removes the group from the list (and from the filtered one). */
    public void remove(G group) {
        synchronized (collection) {
            // Only the first equal group is removed, and generation is not bumped, so a filter
            // that started earlier still publishes its own result.
            collection.remove(group);
        }
        if (collectionFilter != null)
            collectionFilter.remove(group);
        notifyDataSetChanged();
    }

    /** Removes the child from every group holding it. */
    public void remove(C child) {
        // Groups in the filtered list are the same objects as in the full list, so a group in both
        // lists has remove called twice.
        for (G group : collection)
            group.remove(child);
        if (collectionFilter != null)
            for (G group : collectionFilter)
                group.remove(child);
        notifyDataSetChanged();
    }

    public void setVisibility(boolean visible, View... views) {
        // False gives GONE, not INVISIBLE.
        UiUtils.setVisibility(Visibility.g(visible), views);
    }
}
