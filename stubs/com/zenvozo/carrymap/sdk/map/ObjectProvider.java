// Stand-in for the map engine's ObjectProvider: hands out an object of the map view (its surface, its
// controller) when asked, so that a manager never keeps one the view has replaced.
package com.zenvozo.carrymap.sdk.map;

public interface ObjectProvider<T> {
    T get();
}
