// Stand-in for the map engine's FindViewDirection: where findView looks from a view.
package com.zenvozo.carrymap.sdk.util;

public enum FindViewDirection {
    /** The view and its descendants. */
    DOWN
}
