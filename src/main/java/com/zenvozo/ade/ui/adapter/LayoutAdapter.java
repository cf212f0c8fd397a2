/*
 * Owns the item list: every mutator changes it and then calls notifyDataSetChanged. getView
 * inflates a row only when no recycled view is given, and it keeps the holder in the view's tag so
 * reuse skips the setup.
 */
package com.zenvozo.ade.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.core.util.ui.Visibility;
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * 布局适配器
 * </p>
 * A list of items shown in rows of the layout named by the Layout annotation (layoutName). Each
 * row gets a holder once (onCreateHolder, onSetListeners) and is filled by onLoadContent. Changes
 * to the items notify the list.
 *
 * @param <Type> 项目的类型
 * @param <Holder> 视图持有者的类型
 */
public abstract class LayoutAdapter<Type, Holder extends ViewsHolder> extends BaseAdapter {

    // null when made without one; resources then come from the application
    private final Context context;
    private final Layout layout = getClass().getAnnotation(Layout.class);
    private final List<Type> collection = new ArrayList<>();

    public LayoutAdapter() {
        this(null);
    }

    public LayoutAdapter(Context context) {
        this.context = context;
    }

    protected abstract Holder onCreateHolder(View view);

    protected void onSetListeners(Holder holder) {
    }

    protected abstract void onLoadContent(Holder holder, Type item, int position);

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;
        if (view == null) {
            Context parentContext = parent.getContext();
            // The layout is looked up by name each time a row is inflated; an unknown name yields
            // 0.
            int layoutRes = UiUtils.deserializeResource(parentContext, new Pair<>(layout.layoutName(), "layout"));
            view = LayoutInflater.from(parentContext).inflate(layoutRes, parent, false);
            holder = onCreateHolder(view);
            // Stored so recycled views get their holder back at the else branch; onSetListeners
            // runs once per view, not once per position.
            view.setTag(holder);
            onSetListeners(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Runs for new and recycled rows alike, so it must set every field a previous item could
        // have left behind.
        onLoadContent(holder, getItem(position), position);
        return view;
    }

    @Override
    public int getCount() {
        return collection.size();
    }

    @Override
    public Type getItem(int position) {
        return collection.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are added or removed.
        return position;
    }

    /**
     * The live list: changes made through it are not announced until notifyDataSetChanged is
     * called.
     */
    public List<Type> getCollection() {
        return collection;
    }

    public int getPosition(Type item) {
        // Uses equals and gives -1 when the item is absent.
        return collection.indexOf(item);
    }

    public void setAll(Collection<? extends Type> items) {
        collection.clear();
        collection.addAll(items);
        notifyDataSetChanged();
    }

    /** Puts the item in place of the one at position. */
    public void set(Type item, int position) {
        // A position outside 0 to size-1 throws IndexOutOfBoundsException.
        collection.set(position, item);
        notifyDataSetChanged();
    }

    public void add(Type item) {
        collection.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends Type> items) {
        collection.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(Type item) {
        // Only the first equal item is removed.
        collection.remove(item);
        notifyDataSetChanged();
    }

    public void remove(Collection<? extends Type> items) {
        // Removes every item equal to any item given.
        collection.removeAll(items);
        notifyDataSetChanged();
    }

    public Resources getResources() {
        // Without a context, the application's resources are used.
        return context != null ? context.getResources() : ADE.getResources();
    }

    public String getString(int id) {
        return getResources().getString(id);
    }

    public void setVisibility(boolean visible, View... views) {
        UiUtils.setVisibility(Visibility.g(visible), views);
    }
}
