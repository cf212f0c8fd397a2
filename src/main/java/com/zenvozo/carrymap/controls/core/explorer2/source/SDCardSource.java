package com.zenvozo.carrymap.controls.core.explorer2.source;

/**
 * A removable storage card, given by its mount path. Its folders are listed through the card's
 * own saved folders rather than as files.
 */
public class SDCardSource extends SourceImpl {

    private static final long serialVersionUID = 1L;

    public SDCardSource(String path, String type) {
        super(path, type);
    }
}
