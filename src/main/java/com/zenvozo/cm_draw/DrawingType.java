package com.zenvozo.cm_draw;

/** How lines and polygons are drawn: point by point with taps, or painted with the finger. */
public enum DrawingType {
	STRAIGHT_LINE,
	FREEHAND
}
