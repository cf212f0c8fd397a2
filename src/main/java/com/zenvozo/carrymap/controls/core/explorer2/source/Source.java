package com.zenvozo.carrymap.controls.core.explorer2.source;

import com.zenvozo.carrymap.controls.core.state.State;

import java.io.Serializable;

/**
 * Where an entry of the library lives: a pointer (a path or an address) and a type (a file
 * extension, "directory", or a kind of layer or service).
 */
public interface Source extends Serializable {

    String getPointer();

    String getType();

    String getName();

    /** A stable id of the source, the same on every run. */
    String getUid();

    /** A drawable resource shown beside the entry, 0 for none. */
    int getThumbnail();

    /** The source's own state (for example, downloadable), or null. */
    State getState();

    /** Drops what the source has opened or cached, so it is read anew. */
    void reset();
}
