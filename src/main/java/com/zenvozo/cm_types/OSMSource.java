/*
 * Source for the OpenStreetMap item. It keeps the pointer and type of the source it copies, but it
 * always reports a fixed display name whatever the pointer is.
 */
package com.zenvozo.cm_types;

import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl;

public class OSMSource extends SourceImpl {

	public OSMSource(Source source) {
		super(source.getPointer(), source.getType());
	}

	public OSMSource(String pointer, String type) {
		super(pointer, type);
	}

	@Override
	public String getName() {
		return "Open Street Map";
	}

	private static final long serialVersionUID = 88789314218618068L;
}
