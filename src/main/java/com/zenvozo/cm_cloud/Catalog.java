/*
 * The catalog response: the version and status data from VersionResponse plus the top-level list
 * of catalog items.
 */
package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Catalog extends VersionResponse {

    private static final long serialVersionUID = 855911076434414719L;

    @Expose
    @SerializedName("items")
    private List<CatalogItem> items = new ArrayList<>();

    //====================================================================================================
    //======================= GET DATA
    //====================================================================================================

    public List<CatalogItem> getItems() {
        // A JSON null for items yields an immutable empty list instead of null.
        return this.items == null ? Collections.emptyList(): this.items;
    }
}
