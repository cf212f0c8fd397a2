/*
 * Groups one layer's search results under the searched layer's name and preloads at most
 * MAX_COUNT_IN_GROUP + 1 rows; the extra row fills the slot the adapter turns into a view more
 * entry.
 */
package com.zenvozo.cm_search;

import com.zenvozo.ade.core.group.Group;
import com.zenvozo.carrymap.controls.core.search.model.SearchData;
import com.zenvozo.carrymap.sdk.detected.DetectRow;

public class SearchGroup extends Group<DetectRow> {

    public static final int MAX_COUNT_IN_GROUP = 5;
    private SearchData searchData;

    public SearchGroup(SearchData searchData) {
        super(searchData.getDetectResult().getDetectable().getName());
        this.searchData = searchData;
        addAll(searchData.getFirst(MAX_COUNT_IN_GROUP + 1));
    }

    public SearchData getSearchData() {
        return searchData;
    }
}
