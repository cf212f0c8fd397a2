/*
 * Chooses which location provider to build from one static switch: DefaultLocationProvider when
 * UseDefault is set, otherwise SystemLocationProvider. Neither build method uses the device
 * argument.
 */
package com.zenvozo.carrymap.gps.creators;

import android.content.Context;

import com.zenvozo.carrymap.gps.Settings;
import com.zenvozo.carrymap.gps.provider.DefaultLocationProvider;
import com.zenvozo.carrymap.gps.provider.ILocationProvider;
import com.zenvozo.carrymap.gps.provider.SystemLocationProvider;

public class DefaultCreator implements Creator {

    /**
     * Static and mutable, so changing it affects every later build call from any instance;
     * providers built earlier are left as they are.
     */
    public static boolean UseDefault = false;

    @Override
    public ILocationProvider build(Context applicationContext, Settings settings, IGPSDevice _device) {
        if (UseDefault) {
            return new DefaultLocationProvider(applicationContext, settings);
        } else {
            return new SystemLocationProvider(applicationContext, settings);
        }
    }

    @Override
    public ILocationProvider build(Context applicationContext, IGPSDevice device) {
        if (UseDefault) {
            return new DefaultLocationProvider(applicationContext, new Settings());
        } else {
            return new SystemLocationProvider(applicationContext, new Settings());
        }
    }
}
