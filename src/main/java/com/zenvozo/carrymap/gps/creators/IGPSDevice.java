package com.zenvozo.carrymap.gps.creators;

/** An external receiver a location provider can be built for. */
public interface IGPSDevice {
}
