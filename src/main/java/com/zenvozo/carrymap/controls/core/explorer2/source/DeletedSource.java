package com.zenvozo.carrymap.controls.core.explorer2.source;

/**
 * A source that can be removed from the device.
 */
public interface DeletedSource extends Source {

    boolean exists();

    /** False when the source could not be removed. */
    boolean delete();
}
