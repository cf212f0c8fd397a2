// Stand-in for the map engine's GraphicsListener: told of a graphics manager's changes and of taps on its
// clickable graphics.
package com.zenvozo.carrymap.sdk.map.manager.graphics;

public interface GraphicsListener {
    /** replaced: the graphics of the same id it took the place of, or null. */
    void onAdded(Graphics graphics, Graphics replaced);

    void onRemoved(Graphics graphics);

    void onClear();

    /** The manager was asked to draw again, with the message. */
    void onInvalidate(String message);

    void onClicked(Graphics graphics);
}
