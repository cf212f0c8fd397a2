/*
 * A named group in the explorer that acts as an Item by passing source, description, state,
 * priority and preview to the item it represents, often its folder. It also keeps its own list of
 * child items, which backs the IGroup collection methods. Its name is the block name rather than
 * the item's name. filterBy matches either that name or any child.
 */
package com.zenvozo.cm_types;

import com.zenvozo.ade.core.group.IGroup;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.state.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Block implements com.zenvozo.carrymap.controls.core.explorer2.item.Item, IGroup<com.zenvozo.carrymap.controls.core.explorer2.item.Item> {

    private String blockName;
    protected Folder folder;
    protected com.zenvozo.carrymap.controls.core.explorer2.item.Item item; // item or folder the block represents
    /**
     * Child items behind every collection method; duplicates and nulls follow ArrayList rules.
     */
    private ArrayList<com.zenvozo.carrymap.controls.core.explorer2.item.Item> objects = new ArrayList<>();
    /**
     * Folder scope of the block; the name-only constructors leave it UNKNOWN.
     */
    private Folder.Type type;

    /**
     * Leaves folder and item null, so isDirectory reports true and loadPreview gives an empty
     * preview. getSource, getDescription, getState and getPriority need an item.
     */
    public Block() {
        type = Folder.Type.UNKNOWN;
    }

    public Block(String blockName) {
        this.blockName = blockName;
        type = Folder.Type.UNKNOWN;
    }

    public Block(String blockName, Folder folder, com.zenvozo.carrymap.controls.core.explorer2.item.Item item, Folder.Type type) {
        this.blockName = blockName;
        this.folder = folder;
        this.item = item;
        this.type = type;
    }

    /**
     * The folder also serves as the represented item, so delegated calls reach the folder.
     */
    public Block(String blockName, Folder folder, Folder.Type type) {
        this.blockName = blockName;
        this.folder = folder;
        this.item = folder;
        this.type = type;
    }

    public Folder getFolder() {
        return this.folder;
    }

    public boolean isCustomFolder() {
        // False when the block has no folder.
        return this.folder != null && this.folder.isCustomFolder();
    }

    public Folder.Type getType() {
        return type;
    }

    @Override
    public Source getSource() {
        return item.getSource();
    }

    @Override
    public boolean isDirectory() {
        // A block without an item counts as a directory.
        return item == null || item.isDirectory();
    }

    @Override
    public Preview loadPreview(int width, int height) throws InterruptedException {
        if (item == null) {
            // Preview with no bitmap when nothing is represented.
            return new Preview(null, true);
        }
        else {
            return item.loadPreview(width, height);
        }
    }

    @Override
    public String getName() {
        return this.blockName;
    }

    @Override
    public CharSequence getDescription() {
        return item.getDescription();
    }

    @Override
    public State getState() {
        return item.getState();
    }

    @Override
    public int getPriority() {
        return item.getPriority();
    }

    @Override
    public boolean isEmpty() {
        return objects.isEmpty();
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public boolean add(com.zenvozo.carrymap.controls.core.explorer2.item.Item item) {
        return objects.add(item);
    }

    public void add(int index, com.zenvozo.carrymap.controls.core.explorer2.item.Item item) {
        objects.add(index, item);
    }

    @Override
    public boolean addAll(Collection<? extends com.zenvozo.carrymap.controls.core.explorer2.item.Item> items) {
        return objects.addAll(items);
    }

    public boolean addAll(int index, Collection<? extends com.zenvozo.carrymap.controls.core.explorer2.item.Item> items) {
        return objects.addAll(index, items);
    }

    public com.zenvozo.carrymap.controls.core.explorer2.item.Item set(int index, com.zenvozo.carrymap.controls.core.explorer2.item.Item item) {
        return objects.set(index, item);
    }

    @Override
    public boolean contains(Object object) {
        return objects.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> objects) {
        return this.objects.containsAll(objects);
    }

    @Override
    public com.zenvozo.carrymap.controls.core.explorer2.item.Item get(int index) {
        return objects.get(index);
    }

    @Override
    public ArrayList<com.zenvozo.carrymap.controls.core.explorer2.item.Item> getAll() {
        // Returns the internal list itself, so changes made through it change the block's
        // children.
        return objects;
    }

    @Override
    public int indexOf(com.zenvozo.carrymap.controls.core.explorer2.item.Item item) {
        return objects.indexOf(item);
    }

    public com.zenvozo.carrymap.controls.core.explorer2.item.Item remove(int index) {
        return objects.remove(index);
    }

    @Override
    public boolean remove(Object object) {
        return objects.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> objects) {
        return this.objects.removeAll(objects);
    }

    @Override
    public boolean retainAll(Collection<?> objects) {
        return this.objects.retainAll(objects);
    }

    @Override
    public void clear() {
        objects.clear();
    }

    @Override
    public Iterator<com.zenvozo.carrymap.controls.core.explorer2.item.Item> iterator() {
        return objects.iterator();
    }

    @Override
    public Object[] toArray() {
        return objects.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return objects.toArray(array);
    }

    @Override
    public boolean filterBy(String pattern) {
        // The block's own name is tested first through Reduction.search, and a match there skips
        // the children.
        if (Reduction.search(pattern, getName(), false)) return true;

        for (com.zenvozo.carrymap.controls.core.explorer2.item.Item item : getAll()) {
            // A child matches on a case-insensitive substring of its name, or through its own
            // filterBy, which searches nested blocks recursively. For example, pattern "Road"
            // matches a child named "roads.gpkg".
            if (item.getName().toString().toLowerCase().contains(pattern.toLowerCase())
                    || item.filterBy(pattern)) {
                return true;
            }
        }

        return false;
    }

}
