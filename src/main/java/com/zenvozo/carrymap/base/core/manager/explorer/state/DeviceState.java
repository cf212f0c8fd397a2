/*
 * Explorer state shown with the catalog lock-device icon and a null second argument.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.state;

import com.zenvozo.carrymap.controls.core.state.State;
import com.zenvozo.cm_icons.SimpleIconName;

public class DeviceState extends State {
    public DeviceState() {
        super(SimpleIconName.img_catalog_lock_device.cell(), null);
    }
}
