// Stand-in for the map engine's KmlImportResult: what a KML import made (the feature classes and the number
// of features written).
package com.zenvozo.carrymap.sdk.kml;

import java.io.Serializable;
import java.util.List;

public class KmlImportResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> tableNames;
    private final int featureCount;

    public KmlImportResult(List<String> tableNames, int featureCount) {
        this.tableNames = tableNames;
        this.featureCount = featureCount;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public int getFeatureCount() {
        return featureCount;
    }

    public boolean isEmpty() {
        return featureCount == 0;
    }
}
