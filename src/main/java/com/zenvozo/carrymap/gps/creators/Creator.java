package com.zenvozo.carrymap.gps.creators;

import android.content.Context;

import com.zenvozo.carrymap.gps.Settings;
import com.zenvozo.carrymap.gps.provider.ILocationProvider;

/** Builds one kind of location provider; null when that kind can't serve (e.g. no such device). */
public interface Creator {
    ILocationProvider build(Context applicationContext, Settings settings, IGPSDevice device);

    ILocationProvider build(Context applicationContext, IGPSDevice device);
}
