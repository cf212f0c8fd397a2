/*
 * A collection backed by an ArrayList, with an optional name that the no-argument constructor
 * leaves null. AbstractCollection builds the other Collection methods, such as contains, remove
 * and addAll, on top of iterator, size and add. getAll returns the live list, so changes made
 * through it show in the group.
 */
package com.zenvozo.ade.core.group;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named, ordered group of items.
 */
public class Group<Type> extends AbstractCollection<Type> implements IGroup<Type> {

    private final String name;
    private final ArrayList<Type> items = new ArrayList<>();

    public Group() {
        this(null);
    }

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean add(Type item) {
        return items.add(item);
    }

    @Override
    public Type get(int index) {
        return items.get(index);
    }

    @Override
    public List<Type> getAll() {
        return items;
    }

    @Override
    public int indexOf(Type item) {
        return items.indexOf(item);
    }

    @Override
    public Iterator<Type> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
