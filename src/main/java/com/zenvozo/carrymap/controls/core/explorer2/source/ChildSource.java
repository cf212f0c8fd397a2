package com.zenvozo.carrymap.controls.core.explorer2.source;

/**
 * A source inside another source, such as a table of a GeoPackage file.
 */
public interface ChildSource extends Source {
    Source getParentSource();
}
