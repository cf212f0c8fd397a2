/*
 * Runs a text query over each searchable source as a background task and returns one SearchGroup
 * for each source with matches. A source is skipped when it has no search for the spatial
 * reference, or when its result is null or empty. When exactly one group results, its next page of
 * rows is added, so a sole source lists more than the preloaded rows.
 */
package com.zenvozo.cm_search;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.carrymap.controls.core.search.model.SearchData;
import com.zenvozo.carrymap.sdk.detected.DetectResult;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.search.Search;
import com.zenvozo.carrymap.sdk.search.Searchable;
import com.zenvozo.carrymap.sdk.search.definition.Definition;

import java.util.ArrayList;
import java.util.List;

/**
 * Задание на поиск объектов
 */
public class SearchTask extends Task<Envelope, Void, List<SearchGroup>> {

    private final String query;
    private final List<Searchable> searchableList;
    private final SpatialReference spatialReference;

    public SearchTask(DisposeHelper disposeHelper, String query,
                      List<Searchable> searchableList,
                      SpatialReference spatialReference) {
        super(disposeHelper);
        this.query = query;
        this.searchableList = searchableList;
        this.spatialReference = spatialReference;
    }

    private Definition getDefinition(Searchable searchable) {
        Search search = searchable.getSearch(spatialReference);
        if (search == null) {
            return null;
        }
        // Picks the second definition when more than one exists, otherwise the first; e.g. three
        // definitions give index 1 and one gives index 0.
        return search.getDefinition(search.getDefinitionCount() > 1 ? 1 : 0);
    }

    @Override
    protected List<SearchGroup> onBackground(Envelope... params) throws InterruptedException {
        List<SearchGroup> result = new ArrayList<>();
        for (Searchable searchable : searchableList) {
            Definition definition = getDefinition(searchable);
            if (definition == null) {
                continue;
            }
            DetectResult detectResult = definition.search(query, null);
            if (detectResult != null) {
                SearchData searchData = new SearchData(query, detectResult, false);
                if (!searchData.isEmpty()) {
                    result.add(new SearchGroup(searchData));
                }
            }
        }
        // With two or more groups, each keeps only its preloaded rows and its view more entry in
        // the list; a single group is extended here straight away.
        if (result.size() == 1) {
            SearchGroup groupSearch = result.get(0);
            SearchData searchData = groupSearch.getSearchData();
            List<DetectRow> nextRows = searchData.nextPage();
            groupSearch.addAll(nextRows);
        }
        return result;
    }
}
