/*
 * Holds the map's drawing tools in one object for FeatureRedactor. The draw manager shows the
 * geometry and reports taps and vertex drags, the paint manager takes freehand strokes, and the
 * pulsar marks the latest added point.
 */
package com.zenvozo.cm_draw;

import com.zenvozo.carrymap.sdk.map.Pulsar;
import com.zenvozo.carrymap.sdk.map.manager.draw.DrawManager;
import com.zenvozo.carrymap.sdk.map.manager.paint.PaintManager;

/** The map's drawing tools a FeatureRedactor works with. */
public class DrawerProvider {

	private final DrawManager drawManager;
	private final PaintManager paintManager;
	private final Pulsar pulsar;

	public DrawerProvider(DrawManager drawManager, PaintManager paintManager, Pulsar pulsar) {
		this.drawManager = drawManager;
		this.paintManager = paintManager;
		this.pulsar = pulsar;
	}

	public DrawManager getDrawManager() {
		return drawManager;
	}

	public PaintManager getPaintManager() {
		return paintManager;
	}

	public Pulsar getPulsar() {
		return pulsar;
	}
}
