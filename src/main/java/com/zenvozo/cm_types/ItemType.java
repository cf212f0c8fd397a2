/*
 * Adapts a LayerItem to the dialog Type interface, using the item's name as a string for display.
 */
package com.zenvozo.cm_types;

import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.cm_dialog.Type;

public class ItemType implements Type {

    private LayerItem item;

    public ItemType(LayerItem item) {
        this.item = item;
    }

    @Override
    public String getName() {
        return item.getName().toString();
    }

    public LayerItem getItem() {
        return item;
    }
}
