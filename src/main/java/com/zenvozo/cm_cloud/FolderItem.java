/*
 * Catalog entry with child entries, chosen by CatalogItemAdapter when the JSON carries a non-null
 * items field.
 */
package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderItem extends CatalogItem {

    private static final long serialVersionUID = -905780898551272143L;

    @Expose
    @SerializedName("items")
    private List<CatalogItem> items = new ArrayList<>();

    @Override
    public List<CatalogItem> getItems() {
        // A null list yields an immutable empty list.
        return this.items == null ? Collections.emptyList(): this.items;
    }
}
