// Stand-in for the map engine's PreviewRow: the sizes of preview images of a map.
package com.zenvozo.carrymap.sdk.geodatabase.row.preview;

public final class PreviewRow {
    public enum ImageType {
        Tiny, Small, Large, ExtraLarge
    }

    private PreviewRow() {
    }
}
