/*
 * State carrying the expired-lock icon and a null second constructor argument.
 */
package com.zenvozo.cm_types;

import com.zenvozo.carrymap.controls.core.state.State;
import com.zenvozo.cm_icons.SimpleIconName;

//состояние времени
public class TimeState extends State {
	public TimeState() {
		super(SimpleIconName.img_catalog_lock_expired.cell(),
					null);
	}
}
