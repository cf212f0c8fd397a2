/*
 * Pairs an SDK field type with a display name, so that the type can be offered as a choice in a
 * dialog that lists Type items.
 */
package com.zenvozo.cm_fields;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.cm_dialog.Type;

public class FieldTypeWrapper implements Type {
	
	private final Field.Type type;
	private final String name;

	public FieldTypeWrapper(Field.Type type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public Field.Type getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}
	
}
