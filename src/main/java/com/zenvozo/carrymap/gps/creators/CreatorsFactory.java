/*
 * Lists the provider builders in a fixed order: the default creator first, then one for Bad Elf
 * receivers. The Bad Elf builder returns null for any other device.
 */
package com.zenvozo.carrymap.gps.creators;

import android.content.Context;

import com.zenvozo.carrymap.gps.Settings;
import com.zenvozo.carrymap.gps.badelf.BadElfDevice;
import com.zenvozo.carrymap.gps.provider.BadElfLocationProvider;
import com.zenvozo.carrymap.gps.provider.ILocationProvider;

import java.util.ArrayList;
import java.util.List;

public class CreatorsFactory {

    /** The device's own provider, and a Bad Elf provider when a paired Bad Elf receiver is given. */
    public static List<Creator> allCreators() {
        // A new list on each call, so a caller may change it.
        List<Creator> creators = new ArrayList<>();
        creators.add(new DefaultCreator());
        creators.add(new Creator() {
            @Override
            public ILocationProvider build(Context applicationContext, Settings settings, IGPSDevice device) {
                // instanceof is false for null, so no device also gives null.
                return device instanceof BadElfDevice ? new BadElfLocationProvider(applicationContext, settings, device) : null;
            }

            @Override
            public ILocationProvider build(Context applicationContext, IGPSDevice device) {
                // The two-argument form builds with a fresh default Settings.
                return build(applicationContext, new Settings(), device);
            }
        });
        return creators;
    }
}
